/*
 * Routes editor events to AdjustmentToolPanel by event name. Each map entry is a lambda that casts
 * the caller to AdjustmentToolPanel and calls one of its methods, and the init call replays the
 * same handlers for the names that the event set flags with hasInitCall. A revert event refreshes
 * the seek bar, and any of the three history events refreshes the undo/redo buttons from the
 * HistoryState model. All live handlers sit in the main-thread map, and the init call posts its
 * work through ThreadUtils.runOnMainThread.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("all")
public class $AdjustmentToolPanel_EventAccessor implements EventAccessorInterface {
    /**
     * This panel registers nothing in the synchronous or worker maps, so those getters return
     * empty maps rather than null.
     */
    private final static HashMap<String, Call> synchronyCalls = new HashMap<>();
    private final static HashMap<String, Call> mainThreadCalls = new HashMap<>();

    static {
        mainThreadCalls.put("ColorAdjustmentSettings.STATE_REVERTED", (eventSet, caller, isStickyCall) -> ((AdjustmentToolPanel) caller).updateSeekBar());
        // Three history event names share one handler. Each call reads the current HistoryState
        // from the event set when it runs, rather than taking data from the event.
        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (eventSet, caller, isStickyCall) -> ((AdjustmentToolPanel) caller).onHistoryButtonStateChanged(eventSet.getStateModel(HistoryState.class)));
        mainThreadCalls.put("HistoryState.REDO", (eventSet, caller, isStickyCall) -> ((AdjustmentToolPanel) caller).onHistoryButtonStateChanged(eventSet.getStateModel(HistoryState.class)));
        mainThreadCalls.put("HistoryState.UNDO", (eventSet, caller, isStickyCall) -> ((AdjustmentToolPanel) caller).onHistoryButtonStateChanged(eventSet.getStateModel(HistoryState.class)));
    }

    private final static HashMap<String, Call> workerThreadCalls = new HashMap<>();

    private static Call initCall = (eventSet, caller, isStickyCall) -> {
        final AdjustmentToolPanel object = (AdjustmentToolPanel) caller;
        // The history names are OR-ed, so onHistoryButtonStateChanged is posted once even when
        // several are flagged. For example, UNDO and REDO both flagged still yield a single call.
        if (eventSet.hasInitCall("HistoryState.UNDO") ||
                eventSet.hasInitCall("HistoryState.REDO") ||
                eventSet.hasInitCall("HistoryState.HISTORY_CREATED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.onHistoryButtonStateChanged(eventSet.getStateModel(HistoryState.class));
                }
            });
        }

        if (eventSet.hasInitCall("ColorAdjustmentSettings.STATE_REVERTED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.updateSeekBar();
                }
            });
        }
    };


    @Override
    public Map<String, Call> getSynchronyCalls() {
        // Returns the shared static map itself, so every accessor instance hands out the same map
        // object.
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
