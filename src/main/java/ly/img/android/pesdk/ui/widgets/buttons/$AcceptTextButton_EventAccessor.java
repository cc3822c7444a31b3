/*
 * Connects editor events to an AcceptTextButton using the same scheme as the image accept button.
 * Event names map to handlers in a main-thread table, and a separate init call replays them for
 * events the caller reports through hasInitCall. A LoadState source-info event calls onImageBroken
 * with the caller's LoadState model. Entering or leaving a tool schedules onToolChanged through
 * caller.setTimeOut(30, ...) instead of calling it directly. All tables are static, filled once at
 * class load, and shared by every instance.
 */
package ly.img.android.pesdk.ui.widgets.buttons;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $AcceptTextButton_EventAccessor implements EventAccessorInterface {
    /**
     * Callback that setTimeOut invokes later; it only forwards to the button's onToolChanged.
     */
    private static final EventSetInterface.TimeOutCallback<ly.img.android.pesdk.ui.widgets.buttons.AcceptTextButton> onToolChanged = (caller, object) -> { object.onToolChanged();  };

    /**
     * Never filled, so getSynchronyCalls returns an empty map.
     */
    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    /**
     * Never filled either; no handler runs on a worker thread.
     */
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

    private static Call initCall;

    static {
        // Hides or shows the button from the LoadState read at event time, not from data carried
        // with the event.
        mainThreadCalls.put("LoadState.SOURCE_INFO", (Call<ly.img.android.pesdk.ui.widgets.buttons.AcceptTextButton>) (caller, object, self) -> { object.onImageBroken(caller.getStateModel(LoadState.class));  });
        mainThreadCalls.put("UiStateMenu.ENTER_TOOL", (Call<ly.img.android.pesdk.ui.widgets.buttons.AcceptTextButton>) (caller, object, self) -> { caller.setTimeOut(30, object, onToolChanged);  });
        mainThreadCalls.put("UiStateMenu.LEAVE_AND_REVERT_TOOL", (Call<ly.img.android.pesdk.ui.widgets.buttons.AcceptTextButton>) (caller, object, self) -> { caller.setTimeOut(30, object, onToolChanged);  });
        mainThreadCalls.put("UiStateMenu.LEAVE_TOOL", (Call<ly.img.android.pesdk.ui.widgets.buttons.AcceptTextButton>) (caller, object, self) -> { caller.setTimeOut(30, object, onToolChanged);  });

        // Run by the caller through getInitCall; each flagged event is posted to the main thread
        // with ThreadUtils.runOnMainThread, matching where mainThreadCalls handlers run.
        initCall = (Call<ly.img.android.pesdk.ui.widgets.buttons.AcceptTextButton>) (caller, object, self) -> {
            if (caller.hasInitCall("LoadState.SOURCE_INFO")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() { object.onImageBroken(caller.getStateModel(LoadState.class)); }
                });
            }
            // The three tool flags are ORed, so a single time-out is scheduled no matter how many
            // of them are set.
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
