/*
 * Connects history, trim, mute and playback events to a VideoCompositionTrimToolPanel, all as
 * main-thread handlers; the synchrony and worker maps stay empty. Six events lead to onMenuChanged
 * with the current HistoryState model, and three lead to updateTimeViews. initCall groups the
 * events the same way. For each group with at least one event reported by hasInitCall, it posts
 * the reaction once through ThreadUtils.runOnMainThread.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $VideoCompositionTrimToolPanel_EventAccessor implements EventAccessorInterface {

    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();

    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();

    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

    private static Call initCall;

    static {
        // The three history events share one reaction, and none of these handlers looks at isInit.
        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (eventSet, target, isInit) -> {
            VideoCompositionTrimToolPanel object = (VideoCompositionTrimToolPanel) target;
            object.onMenuChanged(eventSet.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("HistoryState.REDO", (eventSet, target, isInit) -> {
            VideoCompositionTrimToolPanel object = (VideoCompositionTrimToolPanel) target;
            object.onMenuChanged(eventSet.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("HistoryState.UNDO", (eventSet, target, isInit) -> {
            VideoCompositionTrimToolPanel object = (VideoCompositionTrimToolPanel) target;
            object.onMenuChanged(eventSet.getStateModel(HistoryState.class));
        });
        // END_TIME, START_TIME and PRESENTATION_TIME all end in updateTimeViews.
        mainThreadCalls.put("TrimSettings.END_TIME", (eventSet, target, isInit) -> {
            VideoCompositionTrimToolPanel object = (VideoCompositionTrimToolPanel) target;
            object.updateTimeViews();
        });
        // MUTE_STATE and the two playback events pass the HistoryState model even though they are
        // not history events.
        mainThreadCalls.put("TrimSettings.MUTE_STATE", (eventSet, target, isInit) -> {
            VideoCompositionTrimToolPanel object = (VideoCompositionTrimToolPanel) target;
            object.onMenuChanged(eventSet.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("TrimSettings.START_TIME", (eventSet, target, isInit) -> {
            VideoCompositionTrimToolPanel object = (VideoCompositionTrimToolPanel) target;
            object.updateTimeViews();
        });
        mainThreadCalls.put("VideoState.PRESENTATION_TIME", (eventSet, target, isInit) -> {
            VideoCompositionTrimToolPanel object = (VideoCompositionTrimToolPanel) target;
            object.updateTimeViews();
        });
        mainThreadCalls.put("VideoState.VIDEO_START", (eventSet, target, isInit) -> {
            VideoCompositionTrimToolPanel object = (VideoCompositionTrimToolPanel) target;
            object.onMenuChanged(eventSet.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("VideoState.VIDEO_STOP", (eventSet, target, isInit) -> {
            VideoCompositionTrimToolPanel object = (VideoCompositionTrimToolPanel) target;
            object.onMenuChanged(eventSet.getStateModel(HistoryState.class));
        });
    }

    static {
        // Example: if the event set reports only TrimSettings.START_TIME, the first condition
        // fails and the second holds. A single updateTimeViews is then posted, and onMenuChanged
        // is not.
        initCall = (eventSet, target, isInit) -> {
            VideoCompositionTrimToolPanel object = (VideoCompositionTrimToolPanel) target;
            if(eventSet.hasInitCall("HistoryState.UNDO")
             || eventSet.hasInitCall("HistoryState.REDO")
             || eventSet.hasInitCall("HistoryState.HISTORY_CREATED")
             || eventSet.hasInitCall("TrimSettings.MUTE_STATE")
             || eventSet.hasInitCall("VideoState.VIDEO_START")
             || eventSet.hasInitCall("VideoState.VIDEO_STOP")) {
                // The call is wrapped so the replay goes through the main thread, just as the live
                // handlers in mainThreadCalls do.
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
     * Always empty for this panel.
     */
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    /**
     * Returns the static map itself, which callers share with every other instance.
     */
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }

    public Call getInitCall() {
        return initCall;
    }
};
