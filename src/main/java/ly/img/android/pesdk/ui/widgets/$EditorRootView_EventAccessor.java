/*
 * Routes export and loading progress events to an EditorRootView. Four handlers in the main-thread
 * map each pass the event set's ProgressState model on. The two export events go to
 * onExportStateChanged and the two loading events to onLoadingDataStateChanged. The init call
 * repeats that split for events the set reports through hasInitCall, posting each call through
 * ThreadUtils.runOnMainThread. The synchrony and worker-thread maps stay empty.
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
public class $EditorRootView_EventAccessor implements EventAccessorInterface {

    /**
     * Static and shared by all instances; only mainThreadCalls gets entries in the static block.
     */
    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

    /**
     * No-op placeholder, replaced in the static block at class load.
     */
    private static Call initCall = (eventSet, target, isInit) -> { };

    static {
        // EXPORT_FINISH and EXPORT_START register separate Call objects with identical bodies.
        // They pass only the ProgressState model, not the event name, so any start/finish
        // distinction has to come from that model.
        mainThreadCalls.put("ProgressState.EXPORT_FINISH",
            new Call() {
                @Override
                public void onNext(@NonNull EventSetInterface set, @NonNull Object listener,
                    boolean initCall) {
                    EditorRootView owner = (EditorRootView) listener;
                    owner.onExportStateChanged(set.getStateModel(ProgressState.class));
                }
            });
        mainThreadCalls.put("ProgressState.EXPORT_START",
            new Call() {
                @Override
                public void onNext(@NonNull EventSetInterface set, @NonNull Object listener,
                    boolean initCall) {
                    EditorRootView owner = (EditorRootView) listener;
                    owner.onExportStateChanged(set.getStateModel(ProgressState.class));
                }
            });
        mainThreadCalls.put("ProgressState.LOADING_FINISH",
            new Call() {
                @Override
                public void onNext(@NonNull EventSetInterface set, @NonNull Object listener,
                    boolean initCall) {
                    EditorRootView owner = (EditorRootView) listener;
                    owner.onLoadingDataStateChanged(set.getStateModel(ProgressState.class));
                }
            });
        mainThreadCalls.put("ProgressState.LOADING_START",
            new Call() {
                @Override
                public void onNext(@NonNull EventSetInterface set, @NonNull Object listener,
                    boolean initCall) {
                    EditorRootView owner = (EditorRootView) listener;
                    owner.onLoadingDataStateChanged(set.getStateModel(ProgressState.class));
                }
            });

        initCall = new Call() {
            @Override
            public void onNext(@NonNull EventSetInterface set, @NonNull Object listener, boolean initCall) {
                final EditorRootView owner = (EditorRootView) listener;
                // Either export event leads to a single post, so a set reporting both EXPORT_START
                // and EXPORT_FINISH yields one onExportStateChanged call, not two.
                if (set.hasInitCall("ProgressState.EXPORT_START")
                    || set.hasInitCall("ProgressState.EXPORT_FINISH")) {
                    // owner is final so the anonymous runnable can capture it. getStateModel is
                    // called inside run, so the model is looked up when the runnable executes, not
                    // when the init call checks hasInitCall.
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            owner.onExportStateChanged(set.getStateModel(ProgressState.class));
                        }
                    });
                }
                // Checked independently of the export branch, so a set with init calls in both
                // groups posts two runnables, export first.
                if (set.hasInitCall("ProgressState.LOADING_START")
                    || set.hasInitCall("ProgressState.LOADING_FINISH")) {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            owner.onLoadingDataStateChanged(set.getStateModel(ProgressState.class));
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
        // Returns the static map itself, not a copy.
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
