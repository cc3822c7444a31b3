/*
 * Connects trim, composition, playback and history events to a VideoCompositionToolPanel. Four
 * synchrony handlers defer history recording: on each change they pass createHistoryEntry to
 * setTimeOut with the value 100, but do nothing when isInit is true. Main-thread handlers refresh
 * the menu through onMenuChanged or the time labels through updateTimeViews, and one passes
 * UiStateMenu on tool-stack changes. initCall replays only the menu and time-view reactions,
 * posting each group once via ThreadUtils.runOnMainThread.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $VideoCompositionToolPanel_EventAccessor implements EventAccessorInterface {
    /**
     * One shared callback serves all four change events, so each passes the same instance to
     * setTimeOut. It calls createHistoryEntry without any state argument.
     */
    private static final EventSetInterface.TimeOutCallback createHistoryEntry = (eventSet, target) -> ((VideoCompositionToolPanel) target).createHistoryEntry();

    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();

    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();

    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

    private static Call initCall;

    static {
        // The same END_TIME key also appears in mainThreadCalls. A single end-time change
        // therefore both schedules the history entry here and refreshes the time views there.
        synchronyCalls.put("TrimSettings.END_TIME", (eventSet, target, isInit) -> {
            VideoCompositionToolPanel object = (VideoCompositionToolPanel) target;
            // The isInit guard stops this handler from scheduling a history entry when called with
            // the init flag. initCall below has no branch for these synchrony events either.
            if(isInit) {return;}
            eventSet.setTimeOut(100, object, createHistoryEntry);
        });
        synchronyCalls.put("TrimSettings.START_TIME", (eventSet, target, isInit) -> {
            VideoCompositionToolPanel object = (VideoCompositionToolPanel) target;
            if(isInit) {return;}
            eventSet.setTimeOut(100, object, createHistoryEntry);
        });
        // VIDEO_LIST_CHANGED and VIDEO_START_TIME appear only in this map, so initCall never
        // replays them.
        synchronyCalls.put("VideoCompositionSettings.VIDEO_LIST_CHANGED", (eventSet, target, isInit) -> {
            VideoCompositionToolPanel object = (VideoCompositionToolPanel) target;
            if(isInit) {return;}
            eventSet.setTimeOut(100, object, createHistoryEntry);
        });
        synchronyCalls.put("VideoCompositionSettings.VIDEO_START_TIME", (eventSet, target, isInit) -> {
            VideoCompositionToolPanel object = (VideoCompositionToolPanel) target;
            if(isInit) {return;}
            eventSet.setTimeOut(100, object, createHistoryEntry);
        });
    }

    static {
        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (eventSet, target, isInit) -> {
            VideoCompositionToolPanel object = (VideoCompositionToolPanel) target;
            object.onMenuChanged(eventSet.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("HistoryState.REDO", (eventSet, target, isInit) -> {
            VideoCompositionToolPanel object = (VideoCompositionToolPanel) target;
            object.onMenuChanged(eventSet.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("HistoryState.UNDO", (eventSet, target, isInit) -> {
            VideoCompositionToolPanel object = (VideoCompositionToolPanel) target;
            object.onMenuChanged(eventSet.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("TrimSettings.END_TIME", (eventSet, target, isInit) -> {
            VideoCompositionToolPanel object = (VideoCompositionToolPanel) target;
            object.updateTimeViews();
        });
        // Mute changes and playback start or stop reuse the menu refresh. They still pass the
        // HistoryState model, whatever event fired.
        mainThreadCalls.put("TrimSettings.MUTE_STATE", (eventSet, target, isInit) -> {
            VideoCompositionToolPanel object = (VideoCompositionToolPanel) target;
            object.onMenuChanged(eventSet.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("TrimSettings.START_TIME", (eventSet, target, isInit) -> {
            VideoCompositionToolPanel object = (VideoCompositionToolPanel) target;
            object.updateTimeViews();
        });
        mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (eventSet, target, isInit) -> {
            VideoCompositionToolPanel object = (VideoCompositionToolPanel) target;
            // This handler returns early on the init flag, and initCall has no TOOL_STACK_CHANGED
            // branch, so the init path never reaches this visibility update.
            if(isInit) {return;}
            object.onUpdateVisibility$pesdk_mobile_ui_video_composition_release(eventSet.getStateModel(UiStateMenu.class));
        });
        // Presentation-time updates share updateTimeViews with the two trim-time events.
        mainThreadCalls.put("VideoState.PRESENTATION_TIME", (eventSet, target, isInit) -> {
            VideoCompositionToolPanel object = (VideoCompositionToolPanel) target;
            object.updateTimeViews();
        });
        mainThreadCalls.put("VideoState.VIDEO_START", (eventSet, target, isInit) -> {
            VideoCompositionToolPanel object = (VideoCompositionToolPanel) target;
            object.onMenuChanged(eventSet.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("VideoState.VIDEO_STOP", (eventSet, target, isInit) -> {
            VideoCompositionToolPanel object = (VideoCompositionToolPanel) target;
            object.onMenuChanged(eventSet.getStateModel(HistoryState.class));
        });
    }

    static {
        // Only main-thread reactions are replayed here. Six events fold into one onMenuChanged
        // post and three into one updateTimeViews post. For example, with UNDO and VIDEO_STOP both
        // reported, onMenuChanged is posted once and updateTimeViews not at all.
        initCall = (eventSet, target, isInit) -> {
            VideoCompositionToolPanel object = (VideoCompositionToolPanel) target;
            if(eventSet.hasInitCall("HistoryState.UNDO")
             || eventSet.hasInitCall("HistoryState.REDO")
             || eventSet.hasInitCall("HistoryState.HISTORY_CREATED")
             || eventSet.hasInitCall("TrimSettings.MUTE_STATE")
             || eventSet.hasInitCall("VideoState.VIDEO_START")
             || eventSet.hasInitCall("VideoState.VIDEO_STOP")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    public void run() {
                        object.onMenuChanged(eventSet.getStateModel(HistoryState.class));
                    }
                });
            }

            if(eventSet.hasInitCall("VideoState.PRESENTATION_TIME")
             || eventSet.hasInitCall("TrimSettings.START_TIME")
             || eventSet.hasInitCall("TrimSettings.END_TIME")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    public void run() {
                        object.updateTimeViews();
                    }
                });
            }
        };
    }

    /**
     * The getters return the static maps themselves, shared by every instance of this accessor.
     */
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    /**
     * Stays empty, since no handler is added to it.
     */
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }

    public Call getInitCall() {
        return initCall;
    }
};
