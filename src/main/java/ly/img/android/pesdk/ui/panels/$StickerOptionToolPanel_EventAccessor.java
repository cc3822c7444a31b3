/*
 * Binds editor events to a StickerOptionToolPanel: each string key names an event, and its Call
 * casts the caller to that panel and runs the matching update. The layer touch-end and reselection
 * events live in the synchrony map, and both only schedule saveHistoryOnTouchEnd through
 * setTimeOut. Every other event is in the main-thread map, and the worker-thread map is empty.
 * Quick-option visibility is likewise deferred through setTimeOut with a static callback. The init
 * call replays the handlers for events reported by hasInitCall, grouping events that share a
 * handler so that each handler is triggered once per group.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $StickerOptionToolPanel_EventAccessor implements EventAccessorInterface {
    /**
     * Both callbacks fetch UiStateMenu from the event set when they fire, so they see the state
     * current at that moment rather than at scheduling time. Each needs the caller to be a
     * StickerOptionToolPanel.
     */
    private static final EventSetInterface.TimeOutCallback changeQuickOptionVisibility = (eventSet, caller) -> ((StickerOptionToolPanel) caller).changeQuickOptionVisibility(eventSet.getStateModel(UiStateMenu.class));

    private static final EventSetInterface.TimeOutCallback saveHistoryOnTouchEnd = (eventSet, caller) -> ((StickerOptionToolPanel) caller).saveHistoryOnTouchEnd(eventSet.getStateModel(UiStateMenu.class));

    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    static {
        // A layer touch ending and a layer being reselected both pass the same static
        // saveHistoryOnTouchEnd object, with a value of 30, to setTimeOut instead of saving
        // history straight away.
        synchronyCalls.put("EditorShowState.LAYER_TOUCH_END", (Call) (eventSet, caller, indexUpdate) -> eventSet.setTimeOut(30, (StickerOptionToolPanel) caller, saveHistoryOnTouchEnd));

        synchronyCalls.put("LayerListSettings.RESELECTED_LAYER", (Call) (eventSet, caller, indexUpdate) -> eventSet.setTimeOut(30, (StickerOptionToolPanel) caller, saveHistoryOnTouchEnd));

        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (Call) (eventSet, caller, indexUpdate) -> ((StickerOptionToolPanel) caller).onHistoryChanged(eventSet.getStateModel(HistoryState.class)));

        // Undo and redo refresh the panel from history first and then the seek bar, whereas a
        // newly created history entry only triggers onHistoryChanged.
        mainThreadCalls.put("HistoryState.REDO", (Call) (eventSet, caller, indexUpdate) -> {
            StickerOptionToolPanel cc = ((StickerOptionToolPanel) caller);
            cc.onHistoryChanged(eventSet.getStateModel(HistoryState.class));
            cc.updateSeekBarView();
        });

        mainThreadCalls.put("HistoryState.UNDO", (Call) (eventSet, caller, indexUpdate) -> {
            StickerOptionToolPanel cc = ((StickerOptionToolPanel) caller);
            cc.onHistoryChanged(eventSet.getStateModel(HistoryState.class));
            cc.updateSeekBarView();
        });

        // Supported and unsupported both go to the same method, and no argument tells it which of
        // the two events fired.
        mainThreadCalls.put("ImageStickerLayerSettings.BG_REMOVAL_SUPPORTED", (Call) (eventSet, caller, indexUpdate) -> ((StickerOptionToolPanel) caller).onBackgroundRemovalStatusChanged());

        mainThreadCalls.put("ImageStickerLayerSettings.BG_REMOVAL_UNSUPPORTED", (Call) (eventSet, caller, indexUpdate) -> ((StickerOptionToolPanel) caller).onBackgroundRemovalStatusChanged());

        mainThreadCalls.put("ImageStickerLayerSettings.CONFIG", (Call) (eventSet, caller, indexUpdate) -> ((StickerOptionToolPanel) caller).onConfigChange());

        mainThreadCalls.put("ImageStickerLayerSettings.REMOVE_BACKGROUND", (Call) (eventSet, caller, indexUpdate) -> ((StickerOptionToolPanel) caller).onBackgroundRemovalToggle());

        // Either colour mode change triggers the same updateColor refresh.
        mainThreadCalls.put("ImageStickerLayerSettings.SpriteLayer.COLORIZE_COLOR", (Call) (eventSet, caller, indexUpdate) -> ((StickerOptionToolPanel) caller).updateColor());

        mainThreadCalls.put("ImageStickerLayerSettings.SpriteLayer.SOLID_COLOR", (Call) (eventSet, caller, indexUpdate) -> ((StickerOptionToolPanel) caller).updateColor());

        // A changed layer list and a changed selection both lead to onLayerOrderChange.
        mainThreadCalls.put("LayerListSettings.LAYER_LIST", (Call) (eventSet, caller, indexUpdate) -> ((StickerOptionToolPanel) caller).onLayerOrderChange());

        mainThreadCalls.put("LayerListSettings.SELECTED_LAYER", (Call) (eventSet, caller, indexUpdate) -> ((StickerOptionToolPanel) caller).onLayerOrderChange());

        // There is no indexUpdate check here, so every tool stack change, including an index
        // update, schedules the quick-option callback.
        mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (Call) (eventSet, caller, indexUpdate) -> eventSet.setTimeOut(30, (StickerOptionToolPanel) caller, changeQuickOptionVisibility));

    }

    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

    /**
     * Each handler here is posted to the main thread through ThreadUtils.runOnMainThread, except
     * the history-save timeout, which is scheduled directly like its synchrony handlers.
     */
    private static Call initCall = (Call) (eventSet, caller, indexUpdate) -> {
        final StickerOptionToolPanel cc = ((StickerOptionToolPanel) caller);
        if (eventSet.hasInitCall("ImageStickerLayerSettings.BG_REMOVAL_SUPPORTED") || eventSet.hasInitCall("ImageStickerLayerSettings.BG_REMOVAL_UNSUPPORTED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    cc.onBackgroundRemovalStatusChanged();
                }
            });
        }
        if (eventSet.hasInitCall("ImageStickerLayerSettings.REMOVE_BACKGROUND")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    cc.onBackgroundRemovalToggle();
                }
            });
        }
        // UNDO, REDO and HISTORY_CREATED share one check, so onHistoryChanged is posted once. The
        // HistoryState model is fetched inside the runnable, at the time it runs.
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
        if (eventSet.hasInitCall("UiStateMenu.TOOL_STACK_CHANGED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    eventSet.setTimeOut(30, cc, changeQuickOptionVisibility);
                }
            });
        }
        // The seek-bar refresh gets its own check because only undo and redo trigger it, not
        // HISTORY_CREATED. It is posted after the history, layer and tool-stack runnables.
        if (eventSet.hasInitCall("HistoryState.REDO") || eventSet.hasInitCall("HistoryState.UNDO")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    cc.updateSeekBarView();
                }
            });
        }
        if (eventSet.hasInitCall("ImageStickerLayerSettings.CONFIG")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    cc.onConfigChange();
                }
            });
        }
        if (eventSet.hasInitCall("ImageStickerLayerSettings.SpriteLayer.COLORIZE_COLOR") || eventSet.hasInitCall("ImageStickerLayerSettings.SpriteLayer.SOLID_COLOR")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    cc.updateColor();
                }
            });
        }
        // This call is not wrapped in a main-thread runnable, matching the synchrony-map handlers
        // for these two events, which call setTimeOut directly.
        if (eventSet.hasInitCall("EditorShowState.LAYER_TOUCH_END") || eventSet.hasInitCall("LayerListSettings.RESELECTED_LAYER")) {
                    eventSet.setTimeOut(30, cc, saveHistoryOnTouchEnd);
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
