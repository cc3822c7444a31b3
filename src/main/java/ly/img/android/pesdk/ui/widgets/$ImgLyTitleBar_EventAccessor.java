/*
 * Connects an ImgLyTitleBar to tool-menu events. Entering a tool calls onMenuStateEnter, and
 * leaving a tool, with or without revert, calls onMenuStateLeave. The handlers live in the
 * main-thread map. The init call posts the same methods through ThreadUtils.runOnMainThread for
 * events the set reports through hasInitCall. Maps and init call are static and shared by every
 * title bar.
 */
package ly.img.android.pesdk.ui.widgets;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

/** @suppress */
public class $ImgLyTitleBar_EventAccessor implements EventAccessorInterface {

    /**
     * Left empty; only mainThreadCalls is filled below.
     */
    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

    /**
     * Replaced at class load by the static block.
     */
    private static Call initCall = (eventSet, target, isInit) -> { };

    static {
        mainThreadCalls.put("UiStateMenu.ENTER_TOOL",
            new Call() {
                @Override
                public void onNext(@NonNull EventSetInterface set, @NonNull Object listener,
                    boolean initCall) {
                    ImgLyTitleBar owner = (ImgLyTitleBar) listener;
                    owner.onMenuStateEnter();
                }
            });
        // LEAVE_AND_REVERT_TOOL and LEAVE_TOOL map to the same argument-less onMenuStateLeave, so
        // the title bar cannot tell from the call whether the tool was reverted.
        mainThreadCalls.put("UiStateMenu.LEAVE_AND_REVERT_TOOL",
            new Call() {
                @Override
                public void onNext(@NonNull EventSetInterface set, @NonNull Object listener,
                    boolean initCall) {
                    ImgLyTitleBar owner = (ImgLyTitleBar) listener;
                    owner.onMenuStateLeave();
                }
            });
        mainThreadCalls.put("UiStateMenu.LEAVE_TOOL",
            new Call() {
                @Override
                public void onNext(@NonNull EventSetInterface set, @NonNull Object listener,
                    boolean initCall) {
                    ImgLyTitleBar owner = (ImgLyTitleBar) listener;
                    owner.onMenuStateLeave();
                }
            });

        initCall = new Call() {
            @Override
            public void onNext(@NonNull EventSetInterface set, @NonNull Object listener, boolean initCall) {
                // Final so the anonymous runnables can capture it.
                final ImgLyTitleBar owner = (ImgLyTitleBar) listener;
                // Enter is checked before leave, so when a set reports both, onMenuStateEnter is
                // posted first and onMenuStateLeave second.
                if (set.hasInitCall("UiStateMenu.ENTER_TOOL")) {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            owner.onMenuStateEnter();
                        }
                    });
                }
                // Both leave events collapse into one check, so a set reporting both still posts
                // onMenuStateLeave once.
                if (set.hasInitCall("UiStateMenu.LEAVE_TOOL")
                    || set.hasInitCall("UiStateMenu.LEAVE_AND_REVERT_TOOL")) {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            owner.onMenuStateLeave();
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
