/*
 * Routes frame, history, layer and tool-stack events to FrameOptionToolPanel. All live handlers
 * are in the main-thread map. Frame config refreshes the panel, and history events update history
 * state; undo and redo also update the seek bar. Layer events trigger a reorder, and tool-stack
 * changes schedule changeQuickOptionVisibility through setTimeOut. The init call replays the four
 * groups when flagged, posting each one through ThreadUtils.runOnMainThread, including the
 * tool-stack timeout.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("all")
public class $FrameOptionToolPanel_EventAccessor implements EventAccessorInterface {
    private final static HashMap<String, Call> synchronyCalls = new HashMap<>();
    /**
     * This shared TimeOutCallback casts the target back to FrameOptionToolPanel when the timeout
     * fires. It then passes in the UiStateMenu model from the event set.
     */
    private final static EventSetInterface.TimeOutCallback changeQuickOptionVisibility = (eventSet, callback) -> ((FrameOptionToolPanel) callback).changeQuickOptionVisibility(eventSet.getStateModel(UiStateMenu.class));

    private final static HashMap<String, Call> mainThreadCalls = new HashMap<>();

    static {
        mainThreadCalls.put("FrameSettings.FRAME_CONFIG", (eventSet, caller, isStickyCall) -> ((FrameOptionToolPanel) caller).refresh());
        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (eventSet, caller, isStickyCall) -> ((FrameOptionToolPanel) caller).onHistoryChanged(eventSet.getStateModel(HistoryState.class)));
        // Undo and redo call updateSeekBarView after onHistoryChanged. HISTORY_CREATED calls only
        // onHistoryChanged.
        mainThreadCalls.put("HistoryState.REDO", (eventSet, caller, isStickyCall) -> {
            ((FrameOptionToolPanel) caller).onHistoryChanged(eventSet.getStateModel(HistoryState.class));
            ((FrameOptionToolPanel) caller).updateSeekBarView();
        });
        mainThreadCalls.put("HistoryState.UNDO", (eventSet, caller, isStickyCall) -> {
            ((FrameOptionToolPanel) caller).onHistoryChanged(eventSet.getStateModel(HistoryState.class));
            ((FrameOptionToolPanel) caller).updateSeekBarView();
        });
        mainThreadCalls.put("LayerListSettings.LAYER_LIST", (eventSet, caller, isStickyCall) -> ((FrameOptionToolPanel) caller).onLayerOrderChange());
        mainThreadCalls.put("LayerListSettings.SELECTED_LAYER", (eventSet, caller, isStickyCall) -> ((FrameOptionToolPanel) caller).onLayerOrderChange());
        mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (eventSet, caller, isStickyCall) -> {
            // Sticky deliveries return early, so only live tool-stack changes schedule the
            // visibility update.
            if (isStickyCall) return;
            // The visibility change is not applied right away. It is scheduled through the event
            // set after a timeout of 30, with the panel as the target.
            eventSet.setTimeOut(30, (FrameOptionToolPanel) caller, changeQuickOptionVisibility);
        });
    }

    private final static HashMap<String, Call> workerThreadCalls = new HashMap<>();

    private static Call initCall = (eventSet, caller, isStickyCall) -> {
        final FrameOptionToolPanel object = (FrameOptionToolPanel) caller;
        // One posted onHistoryChanged call covers any combination of the three history names. The
        // seek bar is not updated on this path.
        if (eventSet.hasInitCall("HistoryState.UNDO") ||
                eventSet.hasInitCall("HistoryState.REDO") ||
                eventSet.hasInitCall("HistoryState.HISTORY_CREATED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.onHistoryChanged(eventSet.getStateModel(HistoryState.class));
                }
            });
        }

        if (eventSet.hasInitCall("LayerListSettings.LAYER_LIST") ||
                eventSet.hasInitCall("LayerListSettings.SELECTED_LAYER")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.onLayerOrderChange();
                }
            });
        }

        if (eventSet.hasInitCall("FrameSettings.FRAME_CONFIG")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.refresh();
                }
            });
        }

        // At init, setTimeOut is called from inside a main-thread runnable, while the live handler
        // calls it directly from its map entry.
        if (eventSet.hasInitCall("UiStateMenu.TOOL_STACK_CHANGED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    eventSet.setTimeOut(30, object, changeQuickOptionVisibility);
                }
            });
        }
    };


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
