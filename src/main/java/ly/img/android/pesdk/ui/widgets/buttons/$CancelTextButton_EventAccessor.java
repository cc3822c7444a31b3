/*
 * Connects editor events to a CancelTextButton. The three UiStateMenu tool events (enter, leave,
 * and leave-and-revert) are each mapped to a handler that schedules onToolChanged via
 * caller.setTimeOut(30, ...). The init call repeats that scheduling on the main thread when
 * hasInitCall reports any of the three. No LoadState event is registered. The tables are static,
 * built once when the class loads, and shared by every instance.
 */
package ly.img.android.pesdk.ui.widgets.buttons;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $CancelTextButton_EventAccessor implements EventAccessorInterface {
    /**
     * Called by the time-out mechanism later, not when the event arrives; it forwards to
     * onToolChanged.
     */
    private static final EventSetInterface.TimeOutCallback<ly.img.android.pesdk.ui.widgets.buttons.CancelTextButton> onToolChanged = (caller, object) -> { object.onToolChanged();  };

    /**
     * Empty; no synchronous handlers are registered for this button.
     */
    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    /**
     * Empty; all handling goes through mainThreadCalls.
     */
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

    private static Call initCall;

    static {
        // This body is repeated for the other two tool events, so any tool transition triggers the
        // same refresh.
        mainThreadCalls.put("UiStateMenu.ENTER_TOOL", (Call<ly.img.android.pesdk.ui.widgets.buttons.CancelTextButton>) (caller, object, self) -> { caller.setTimeOut(30, object, onToolChanged);  });
        mainThreadCalls.put("UiStateMenu.LEAVE_AND_REVERT_TOOL", (Call<ly.img.android.pesdk.ui.widgets.buttons.CancelTextButton>) (caller, object, self) -> { caller.setTimeOut(30, object, onToolChanged);  });
        mainThreadCalls.put("UiStateMenu.LEAVE_TOOL", (Call<ly.img.android.pesdk.ui.widgets.buttons.CancelTextButton>) (caller, object, self) -> { caller.setTimeOut(30, object, onToolChanged);  });

        // Posted with ThreadUtils.runOnMainThread so the time-out is scheduled from the main
        // thread, as the table handlers are.
        initCall = (Call<ly.img.android.pesdk.ui.widgets.buttons.CancelTextButton>) (caller, object, self) -> {
            if (caller.hasInitCall("UiStateMenu.ENTER_TOOL") || caller.hasInitCall("UiStateMenu.LEAVE_TOOL") || caller.hasInitCall("UiStateMenu.LEAVE_AND_REVERT_TOOL")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() { caller.setTimeOut(30, object, onToolChanged); }
                });
            }
        };
    }

    @Override
    public Map<String, Call> getSynchronyCalls() { return synchronyCalls; }

    @Override
    public Map<String, Call> getMainThreadCalls() { return mainThreadCalls; }

    @Override
    public Map<String, Call> getWorkerThreadCalls() { return workerThreadCalls; }

    @Override
    public Call getInitCall() { return initCall; }
}
