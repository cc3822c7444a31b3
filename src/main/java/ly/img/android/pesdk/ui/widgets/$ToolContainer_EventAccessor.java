/*
 * Ties a ToolContainer to the UI menu's tool stack. When UiStateMenu.TOOL_STACK_CHANGED fires,
 * onToolStackChanged receives the UiStateMenu model taken from the event set. One handler sits in
 * the main-thread map, and the init call covers the same event through
 * ThreadUtils.runOnMainThread.
 */
package ly.img.android.pesdk.ui.widgets;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

/** @suppress */
public class $ToolContainer_EventAccessor implements EventAccessorInterface {

    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

    private static Call initCall = (eventSet, target, isInit) -> { };

    static {
        mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED",
            new Call() {
                @Override
                public void onNext(@NonNull EventSetInterface set, @NonNull Object listener,
                    boolean initCall) {
                    ToolContainer owner = (ToolContainer) listener;
                    // When the flag is true, the handler returns without touching the container.
                    // In that case the update is left to the init call below, which checks
                    // hasInitCall for this same event.
                    if (initCall) {
                        return;
                    }
                    owner.onToolStackChanged(set.getStateModel(UiStateMenu.class));
                }
            });

        initCall = new Call() {
            @Override
            public void onNext(@NonNull EventSetInterface set, @NonNull Object listener, boolean initCall) {
                final ToolContainer owner = (ToolContainer) listener;
                if (set.hasInitCall("UiStateMenu.TOOL_STACK_CHANGED")) {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            // The UiStateMenu model is fetched inside run, at the time the
                            // runnable executes.
                            owner.onToolStackChanged(set.getStateModel(UiStateMenu.class));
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
        // Holds the single TOOL_STACK_CHANGED entry.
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
