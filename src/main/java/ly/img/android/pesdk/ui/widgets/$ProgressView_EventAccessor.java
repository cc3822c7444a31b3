/*
 * Feeds ProgressState changes to a ProgressView. Five main-thread handlers each pass the event
 * set's ProgressState model on. Export progress goes to onExportProgressChanged, while export and
 * loading start and finish all go to onExportStateChanged. The init call mirrors this with two
 * grouped checks, each posting at most one call through ThreadUtils.runOnMainThread. The synchrony
 * and worker-thread maps stay empty, and all maps are static, filled once at class load.
 */
package ly.img.android.pesdk.ui.widgets;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.ProgressState;
import ly.img.android.pesdk.utils.ThreadUtils;

/** @suppress */
public class $ProgressView_EventAccessor implements EventAccessorInterface {

    /**
     * Static and shared by every ProgressView; nothing is added to this one.
     */
    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

    /**
     * No-op until the static block reassigns it.
     */
    private static Call initCall = (eventSet, target, isInit) -> { };

    static {

        mainThreadCalls.put("ProgressState.EXPORT_FINISH",
            new Call() {
                @Override
                public void onNext(@NonNull EventSetInterface set, @NonNull Object listener,
                    boolean initCall) {
                    ProgressView owner = (ProgressView) listener;
                    owner.onExportStateChanged(set.getStateModel(ProgressState.class));
                }
            });
        // The only event routed to onExportProgressChanged.
        mainThreadCalls.put("ProgressState.EXPORT_PROGRESS",
            new Call() {
                @Override
                public void onNext(@NonNull EventSetInterface set, @NonNull Object listener,
                    boolean initCall) {
                    ProgressView owner = (ProgressView) listener;
                    owner.onExportProgressChanged(set.getStateModel(ProgressState.class));
                }
            });
        mainThreadCalls.put("ProgressState.EXPORT_START",
            new Call() {
                @Override
                public void onNext(@NonNull EventSetInterface set, @NonNull Object listener,
                    boolean initCall) {
                    ProgressView owner = (ProgressView) listener;
                    owner.onExportStateChanged(set.getStateModel(ProgressState.class));
                }
            });
        // LOADING_FINISH, like LOADING_START below, calls onExportStateChanged, the same method as
        // the export start and finish events. That method therefore receives all four events and
        // gets only the ProgressState model to tell them apart.
        mainThreadCalls.put("ProgressState.LOADING_FINISH",
            new Call() {
                @Override
                public void onNext(@NonNull EventSetInterface set, @NonNull Object listener,
                    boolean initCall) {
                    ProgressView owner = (ProgressView) listener;
                    owner.onExportStateChanged(set.getStateModel(ProgressState.class));
                }
            });
        mainThreadCalls.put("ProgressState.LOADING_START",
            new Call() {
                @Override
                public void onNext(@NonNull EventSetInterface set, @NonNull Object listener,
                    boolean initCall) {
                    ProgressView owner = (ProgressView) listener;
                    owner.onExportStateChanged(set.getStateModel(ProgressState.class));
                }
            });

        initCall = new Call() {
            @Override
            public void onNext(@NonNull EventSetInterface set, @NonNull Object listener, boolean initCall) {
                final ProgressView owner = (ProgressView) listener;
                // The four start/finish events are OR-ed together. A set reporting, for example,
                // EXPORT_START and LOADING_START posts onExportStateChanged once rather than
                // twice.
                if (set.hasInitCall("ProgressState.EXPORT_START")
                    || set.hasInitCall("ProgressState.EXPORT_FINISH")
                    || set.hasInitCall("ProgressState.LOADING_START")
                    || set.hasInitCall("ProgressState.LOADING_FINISH")) {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            // getStateModel is evaluated when the runnable runs, so it reads the
                            // model as it is then, not as it was when hasInitCall was checked.
                            owner.onExportStateChanged(set.getStateModel(ProgressState.class));
                        }
                    });
                }
                // Independent of the branch above. A set reporting EXPORT_PROGRESS plus any
                // start/finish event posts two runnables, with the state change first.
                if (set.hasInitCall("ProgressState.EXPORT_PROGRESS")) {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            owner.onExportProgressChanged(set.getStateModel(ProgressState.class));
                        }
                    });
                }
            }
        };
    }

    @Override
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    @Override
    public Map<String, Call> getMainThreadCalls() {
        // The static map itself, not a copy, holding five entries.
        return mainThreadCalls;
    }

    @Override
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }

    @Override
    public Call getInitCall() {
        return initCall;
    }
}
