/*
 * Wires BrushToolPanel to touch, color, history and layer-list events. Layer touch end is handled
 * in the synchronous map by scheduling saveHistoryOnTouchEnd through the event set's setTimeOut.
 * Color, history and layer events call panel methods from the main-thread map. The init call
 * replays each group whose names the event set flags: UI updates are posted with
 * ThreadUtils.runOnMainThread, and the touch-end case schedules the same timeout as a live event.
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
public class $BrushToolPanel_EventAccessor implements EventAccessorInterface {
    private final static HashMap<String, Call> synchronyCalls = new HashMap<>();
    /**
     * This is a single static TimeOutCallback, so the live path and the init path pass the same
     * instance. When it fires, it casts the target back to BrushToolPanel and hands it the
     * UiStateMenu model.
     */
    private final static EventSetInterface.TimeOutCallback saveHistoryOnTouchEnd = (eventSet, callback) -> ((BrushToolPanel) callback).saveHistoryOnTouchEnd(eventSet.getStateModel(UiStateMenu.class));

    static {
        // History is not saved right away. The handler asks the event set to call
        // saveHistoryOnTouchEnd after a timeout of 30, with the panel as the callback target.
        synchronyCalls.put("EditorShowState.LAYER_TOUCH_END", (eventSet, caller, isStickyCall) -> eventSet.setTimeOut(30, (BrushToolPanel) caller, saveHistoryOnTouchEnd));
    }

    private final static HashMap<String, Call> mainThreadCalls = new HashMap<>();

    static {
        mainThreadCalls.put("BrushSettings.COLOR", (eventSet, caller, isStickyCall) -> ((BrushToolPanel) caller).updateColorItem());
        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (eventSet, caller, isStickyCall) -> ((BrushToolPanel) caller).onHistoryButtonStateChanged(eventSet.getStateModel(HistoryState.class)));
        mainThreadCalls.put("HistoryState.REDO", (eventSet, caller, isStickyCall) -> ((BrushToolPanel) caller).onHistoryButtonStateChanged(eventSet.getStateModel(HistoryState.class)));
        mainThreadCalls.put("HistoryState.UNDO", (eventSet, caller, isStickyCall) -> ((BrushToolPanel) caller).onHistoryButtonStateChanged(eventSet.getStateModel(HistoryState.class)));
        // A layer-list change and a selection change are handled the same way, through
        // onLayerOrderChange.
        mainThreadCalls.put("LayerListSettings.LAYER_LIST", (eventSet, caller, isStickyCall) -> ((BrushToolPanel) caller).onLayerOrderChange());
        mainThreadCalls.put("LayerListSettings.SELECTED_LAYER", (eventSet, caller, isStickyCall) -> ((BrushToolPanel) caller).onLayerOrderChange());
    }

    private final static HashMap<String, Call> workerThreadCalls = new HashMap<>();

    private static Call initCall = (eventSet, caller, isStickyCall) -> {
        final BrushToolPanel object = (BrushToolPanel) caller;
        // Either layer name flagged yields one posted onLayerOrderChange call.
        if (eventSet.hasInitCall("LayerListSettings.LAYER_LIST") ||
                eventSet.hasInitCall("LayerListSettings.SELECTED_LAYER")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.onLayerOrderChange();
                }
            });
        }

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

        // Unlike the other branches, this one is not posted to the main thread. It schedules the
        // timeout directly from wherever the init call runs.
        if (eventSet.hasInitCall("EditorShowState.LAYER_TOUCH_END")) {
            eventSet.setTimeOut(30, object, saveHistoryOnTouchEnd);
        }

        // The color item is refreshed without reading any state model, just as in the live
        // handler.
        if (eventSet.hasInitCall("BrushSettings.COLOR")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.updateColorItem();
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
