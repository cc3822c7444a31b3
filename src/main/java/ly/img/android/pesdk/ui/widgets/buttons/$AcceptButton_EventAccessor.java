/*
 * Routes editor events to an AcceptButton. A string-keyed table maps each event name to a handler
 * that runs on the main thread, and an init call replays those handlers for events the caller
 * reports through hasInitCall. The LoadState source-info event goes straight to onImageBroken with
 * the current LoadState model. The three UiStateMenu tool events only schedule onToolChanged
 * through caller.setTimeOut with the argument 30. The static tables are filled once when the class
 * loads and are shared by every AcceptButton served.
 */
package ly.img.android.pesdk.ui.widgets.buttons;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $AcceptButton_EventAccessor implements EventAccessorInterface {
    /**
     * Shared callback passed to setTimeOut; when the time-out fires, it calls onToolChanged on the
     * button it was scheduled for.
     */
    private static final EventSetInterface.TimeOutCallback<ly.img.android.pesdk.ui.widgets.buttons.AcceptButton> onToolChanged = (caller, object) -> { object.onToolChanged();  };

    /**
     * Stays empty, so no event reaches the button synchronously through this accessor.
     */
    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    /**
     * Also left empty; every handler here is registered in mainThreadCalls.
     */
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

    /**
     * Assigned in the static block below and returned by getInitCall.
     */
    private static Call initCall;

    static {
        mainThreadCalls.put("LoadState.SOURCE_INFO", (Call<ly.img.android.pesdk.ui.widgets.buttons.AcceptButton>) (caller, object, self) -> { object.onImageBroken(caller.getStateModel(LoadState.class));  });
        // The three tool events share this body, so entering, leaving, or leaving and reverting a
        // tool all lead to the same deferred onToolChanged refresh.
        mainThreadCalls.put("UiStateMenu.ENTER_TOOL", (Call<ly.img.android.pesdk.ui.widgets.buttons.AcceptButton>) (caller, object, self) -> { caller.setTimeOut(30, object, onToolChanged);  });
        mainThreadCalls.put("UiStateMenu.LEAVE_AND_REVERT_TOOL", (Call<ly.img.android.pesdk.ui.widgets.buttons.AcceptButton>) (caller, object, self) -> { caller.setTimeOut(30, object, onToolChanged);  });
        mainThreadCalls.put("UiStateMenu.LEAVE_TOOL", (Call<ly.img.android.pesdk.ui.widgets.buttons.AcceptButton>) (caller, object, self) -> { caller.setTimeOut(30, object, onToolChanged);  });

        // Replays the table's handlers for events the caller flags with hasInitCall, posting each
        // through ThreadUtils.runOnMainThread so the view is changed on the main thread, as in
        // mainThreadCalls.
        initCall = (Call<ly.img.android.pesdk.ui.widgets.buttons.AcceptButton>) (caller, object, self) -> {
            if (caller.hasInitCall("LoadState.SOURCE_INFO")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() { object.onImageBroken(caller.getStateModel(LoadState.class)); }
                });
            }
            // Any one of the three tool events is enough, and even if all three are flagged, this
            // branch schedules only one time-out.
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
