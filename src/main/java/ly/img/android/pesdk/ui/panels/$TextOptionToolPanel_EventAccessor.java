/*
 * Routes editor events, keyed by strings such as "HistoryState.UNDO", to a TextOptionToolPanel
 * through static lookup tables and one init routine. Entries in synchronyCalls run without a
 * thread switch, entries in mainThreadCalls are main-thread handlers, and workerThreadCalls stays
 * empty. initCall replays the same reactions for the events that hasInitCall reports. Touch-end
 * and tool-stack events never call the panel directly: they pass a shared TimeOutCallback to
 * setTimeOut with the value 30, and only that callback reaches the panel.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $TextOptionToolPanel_EventAccessor implements EventAccessorInterface {
    /**
     * This is a static constant, so every touch-end event and the init path pass the same callback
     * instance. The UiStateMenu model is looked up when the callback runs, not when the event
     * arrives.
     */
    private static final EventSetInterface.TimeOutCallback saveHistoryOnTouchEnd = (eventSet, target) -> ((TextOptionToolPanel) target).saveHistoryOnTouchEnd(eventSet.getStateModel(UiStateMenu.class));
    /**
     * Tool-stack changes follow the same pattern, ending in changeQuickOptionVisibility.
     */
    private static final EventSetInterface.TimeOutCallback changeQuickOptionVisibility = (eventSet, target) -> ((TextOptionToolPanel) target).changeQuickOptionVisibility(eventSet.getStateModel(UiStateMenu.class));

    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();

    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();

    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

    private static Call initCall;

    static {
        synchronyCalls.put("EditorShowState.LAYER_TOUCH_END", (eventSet, target, isInit) -> {
            TextOptionToolPanel object = (TextOptionToolPanel) target;
            // isInit is not checked here; the panel is reached only later, through
            // saveHistoryOnTouchEnd.
            eventSet.setTimeOut(30, object, saveHistoryOnTouchEnd);
        });
        synchronyCalls.put("TextLayerSettings.CONFIG", (eventSet, target, isInit) -> {
            TextOptionToolPanel object = (TextOptionToolPanel) target;
            object.updateUi();
        });
    }

    static {
        mainThreadCalls.put("EditorShowState.LAYER_DOUBLE_TAPPED", (eventSet, target, isInit) -> {
            TextOptionToolPanel object = (TextOptionToolPanel) target;
            object.onDoubleTapped();
        });
        // All three history events share one reaction that hands the current HistoryState model to
        // onHistoryChanged.
        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (eventSet, target, isInit) -> {
            TextOptionToolPanel object = (TextOptionToolPanel) target;
            object.onHistoryChanged(eventSet.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("HistoryState.REDO", (eventSet, target, isInit) -> {
            TextOptionToolPanel object = (TextOptionToolPanel) target;
            object.onHistoryChanged(eventSet.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("HistoryState.UNDO", (eventSet, target, isInit) -> {
            TextOptionToolPanel object = (TextOptionToolPanel) target;
            object.onHistoryChanged(eventSet.getStateModel(HistoryState.class));
        });
        // A layer-list change and a selection change both end in onLayerOrderChange.
        mainThreadCalls.put("LayerListSettings.LAYER_LIST", (eventSet, target, isInit) -> {
            TextOptionToolPanel object = (TextOptionToolPanel) target;
            object.onLayerOrderChange();
        });
        mainThreadCalls.put("LayerListSettings.SELECTED_LAYER", (eventSet, target, isInit) -> {
            TextOptionToolPanel object = (TextOptionToolPanel) target;
            object.onLayerOrderChange();
        });
        mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (eventSet, target, isInit) -> {
            TextOptionToolPanel object = (TextOptionToolPanel) target;
            eventSet.setTimeOut(30, object, changeQuickOptionVisibility);
        });
    }

    static {
        // Events that share a reaction are OR-ed into one check, so if UNDO and REDO are both
        // reported, onHistoryChanged is posted once. Synchrony reactions run inline, while
        // main-thread ones go through runOnMainThread.
        initCall = (eventSet, target, isInit) -> {
            TextOptionToolPanel object = (TextOptionToolPanel) target;
            if(eventSet.hasInitCall("EditorShowState.LAYER_TOUCH_END")) {
                eventSet.setTimeOut(30, object, saveHistoryOnTouchEnd);
            }
            if(eventSet.hasInitCall("TextLayerSettings.CONFIG")) {
                object.updateUi();
            }
            if(eventSet.hasInitCall("HistoryState.UNDO")
             || eventSet.hasInitCall("HistoryState.REDO")
             || eventSet.hasInitCall("HistoryState.HISTORY_CREATED")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    public void run() {
                        object.onHistoryChanged(eventSet.getStateModel(HistoryState.class));
                    }
                });
            }

            if(eventSet.hasInitCall("LayerListSettings.LAYER_LIST")
             || eventSet.hasInitCall("LayerListSettings.SELECTED_LAYER")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    public void run() {
                        object.onLayerOrderChange();
                    }
                });
            }

            // Here the setTimeOut call itself is posted to the main thread, matching the
            // mainThreadCalls entry for the same event.
            if(eventSet.hasInitCall("UiStateMenu.TOOL_STACK_CHANGED")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    public void run() {
                        eventSet.setTimeOut(30, object, changeQuickOptionVisibility);
                    }
                });
            }
        };
    }

    /**
     * Returns the static map itself, not a copy, so every accessor instance shares one table.
     */
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    /**
     * Always empty, since no handler is added to workerThreadCalls.
     */
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }

    public Call getInitCall() {
        return initCall;
    }
};
