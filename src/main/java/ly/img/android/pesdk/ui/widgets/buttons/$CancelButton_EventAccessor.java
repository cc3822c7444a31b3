/*
 * Connects editor events to a CancelButton. Three UiStateMenu tool events are mapped to one
 * handler, which schedules onToolChanged through caller.setTimeOut(30, ...), and an init call
 * posts the same scheduling to the main thread when the caller reports any of those events through
 * hasInitCall. Unlike the accept accessors, no LoadState event is handled, so a broken source does
 * not hide this button. The maps are static and filled once at class load.
 */
package ly.img.android.pesdk.ui.widgets.buttons;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $CancelButton_EventAccessor implements EventAccessorInterface {
    /**
     * Deferred callback handed to setTimeOut; it calls the cancel button's onToolChanged.
     */
    private static final EventSetInterface.TimeOutCallback<ly.img.android.pesdk.ui.widgets.buttons.CancelButton> onToolChanged = (caller, object) -> { object.onToolChanged();  };

    /**
     * Left empty; nothing is delivered synchronously.
     */
    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    /**
     * Left empty; nothing is delivered on a worker thread.
     */
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

    private static Call initCall;

    static {
        // Each of the three tool events runs this same body, so they all end in the same deferred
        // visibility refresh.
        mainThreadCalls.put("UiStateMenu.ENTER_TOOL", (Call<ly.img.android.pesdk.ui.widgets.buttons.CancelButton>) (caller, object, self) -> { caller.setTimeOut(30, object, onToolChanged);  });
        mainThreadCalls.put("UiStateMenu.LEAVE_AND_REVERT_TOOL", (Call<ly.img.android.pesdk.ui.widgets.buttons.CancelButton>) (caller, object, self) -> { caller.setTimeOut(30, object, onToolChanged);  });
        mainThreadCalls.put("UiStateMenu.LEAVE_TOOL", (Call<ly.img.android.pesdk.ui.widgets.buttons.CancelButton>) (caller, object, self) -> { caller.setTimeOut(30, object, onToolChanged);  });

        // Checks the three tool flags with hasInitCall and, if any is set, schedules one time-out
        // from the main thread.
        initCall = (Call<ly.img.android.pesdk.ui.widgets.buttons.CancelButton>) (caller, object, self) -> {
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
