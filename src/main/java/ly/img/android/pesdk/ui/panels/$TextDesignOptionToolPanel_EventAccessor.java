/*
 * Connects editor events to a TextDesignOptionToolPanel through string-keyed Call maps, each Call
 * casting the caller to that panel. Layer touch end and TextDesignLayerSettings.CONFIG are in the
 * synchrony map: touch end defers saveHistoryOnTouchEnd through setTimeOut, and CONFIG calls
 * setSelection directly. History, layer list, double tap and tool stack events are in the
 * main-thread map, and the worker-thread map is empty. The init call replays matching handlers for
 * events reported by hasInitCall, running the two synchrony ones directly and posting the rest to
 * the main thread.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $TextDesignOptionToolPanel_EventAccessor implements EventAccessorInterface {
    /**
     * Both timeout callbacks fetch UiStateMenu from the event set when they fire, and cast the
     * caller to TextDesignOptionToolPanel.
     */
    private static final EventSetInterface.TimeOutCallback saveHistoryOnTouchEnd = (eventSet, caller) -> ((TextDesignOptionToolPanel) caller).saveHistoryOnTouchEnd(eventSet.getStateModel(UiStateMenu.class));

    private static final EventSetInterface.TimeOutCallback changeQuickOptionVisibility = (eventSet, caller) -> ((TextDesignOptionToolPanel) caller).changeQuickOptionVisibility(eventSet.getStateModel(UiStateMenu.class));

    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    static {
        synchronyCalls.put("EditorShowState.LAYER_TOUCH_END", (Call) (eventSet, caller, indexUpdate) -> eventSet.setTimeOut(30, (TextDesignOptionToolPanel) caller, saveHistoryOnTouchEnd));

        synchronyCalls.put("TextDesignLayerSettings.CONFIG", (Call) (eventSet, caller, indexUpdate) -> ((TextDesignOptionToolPanel) caller).setSelection());

        // Double tap is handled only as a live event, because the init call has no branch for
        // LAYER_DOUBLE_TAPPED.
        mainThreadCalls.put("EditorShowState.LAYER_DOUBLE_TAPPED", (Call) (eventSet, caller, indexUpdate) -> ((TextDesignOptionToolPanel) caller).onDoubleTapped());

        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (Call) (eventSet, caller, indexUpdate) -> ((TextDesignOptionToolPanel) caller).onHistoryChanged(eventSet.getStateModel(HistoryState.class)));

        mainThreadCalls.put("HistoryState.REDO", (Call) (eventSet, caller, indexUpdate) -> ((TextDesignOptionToolPanel) caller).onHistoryChanged(eventSet.getStateModel(HistoryState.class)));

        mainThreadCalls.put("HistoryState.UNDO", (Call) (eventSet, caller, indexUpdate) -> ((TextDesignOptionToolPanel) caller).onHistoryChanged(eventSet.getStateModel(HistoryState.class)));

        mainThreadCalls.put("LayerListSettings.LAYER_LIST", (Call) (eventSet, caller, indexUpdate) -> ((TextDesignOptionToolPanel) caller).onLayerOrderChange());

        mainThreadCalls.put("LayerListSettings.SELECTED_LAYER", (Call) (eventSet, caller, indexUpdate) -> ((TextDesignOptionToolPanel) caller).onLayerOrderChange());

        mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (Call) (eventSet, caller, indexUpdate) -> {
            TextDesignOptionToolPanel cc = ((TextDesignOptionToolPanel) caller);
            // Index-only tool stack updates are skipped, so the quick-option callback is scheduled
            // only when indexUpdate is false.
            if (indexUpdate) return;
            eventSet.setTimeOut(30, cc, changeQuickOptionVisibility);
        });

    }

    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

    /**
     * The checks run in a fixed order. The two synchrony handlers execute immediately on the
     * current thread, so setSelection is called before any of the main-thread runnables below is
     * posted.
     */
    private static Call initCall = (Call) (eventSet, caller, indexUpdate) -> {
        final TextDesignOptionToolPanel cc = ((TextDesignOptionToolPanel) caller);
        if (eventSet.hasInitCall("EditorShowState.LAYER_TOUCH_END")) {
                    eventSet.setTimeOut(30, cc, saveHistoryOnTouchEnd);
        }
        if (eventSet.hasInitCall("TextDesignLayerSettings.CONFIG")) {
                        cc.setSelection();
        }
        // One check covers all three history events, so onHistoryChanged is posted once.
        // HistoryState is fetched when the runnable runs.
        if (eventSet.hasInitCall("HistoryState.UNDO") || eventSet.hasInitCall("HistoryState.REDO") || eventSet.hasInitCall("HistoryState.HISTORY_CREATED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    cc.onHistoryChanged(eventSet.getStateModel(HistoryState.class));
                }
            });
        }
        if (eventSet.hasInitCall("LayerListSettings.LAYER_LIST") || eventSet.hasInitCall("LayerListSettings.SELECTED_LAYER")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    cc.onLayerOrderChange();
                }
            });
        }
        // The init path has no indexUpdate check, so the quick-option timeout is scheduled
        // whenever TOOL_STACK_CHANGED has an init call.
        if (eventSet.hasInitCall("UiStateMenu.TOOL_STACK_CHANGED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    eventSet.setTimeOut(30, cc, changeQuickOptionVisibility);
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
