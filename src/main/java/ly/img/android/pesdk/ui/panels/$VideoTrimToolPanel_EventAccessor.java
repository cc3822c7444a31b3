/*
 * Connects load, trim and playback events to a VideoTrimToolPanel as main-thread handlers. Source
 * info calls onSourceInfoAvailable, trim and presentation times call updateTimeViews, and playback
 * start or stop calls updatePlayState. initCall posts updatePlayState and updateTimeViews once
 * each, via ThreadUtils.runOnMainThread, when hasInitCall reports any event of their group.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $VideoTrimToolPanel_EventAccessor implements EventAccessorInterface {

    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();

    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();

    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

    private static Call initCall;

    static {
        // LoadState.SOURCE_INFO has no branch in initCall, so onSourceInfoAvailable is reached
        // only through this map entry.
        mainThreadCalls.put("LoadState.SOURCE_INFO", (eventSet, target, isInit) -> {
            VideoTrimToolPanel object = (VideoTrimToolPanel) target;
            object.onSourceInfoAvailable();
        });
        mainThreadCalls.put("TrimSettings.END_TIME", (eventSet, target, isInit) -> {
            VideoTrimToolPanel object = (VideoTrimToolPanel) target;
            object.updateTimeViews();
        });
        mainThreadCalls.put("TrimSettings.START_TIME", (eventSet, target, isInit) -> {
            VideoTrimToolPanel object = (VideoTrimToolPanel) target;
            object.updateTimeViews();
        });
        mainThreadCalls.put("VideoState.PRESENTATION_TIME", (eventSet, target, isInit) -> {
            VideoTrimToolPanel object = (VideoTrimToolPanel) target;
            object.updateTimeViews();
        });
        // Start and stop share one reaction, and updatePlayState takes no state argument.
        mainThreadCalls.put("VideoState.VIDEO_START", (eventSet, target, isInit) -> {
            VideoTrimToolPanel object = (VideoTrimToolPanel) target;
            object.updatePlayState();
        });
        mainThreadCalls.put("VideoState.VIDEO_STOP", (eventSet, target, isInit) -> {
            VideoTrimToolPanel object = (VideoTrimToolPanel) target;
            object.updatePlayState();
        });
    }

    static {
        initCall = (eventSet, target, isInit) -> {
            VideoTrimToolPanel object = (VideoTrimToolPanel) target;
            // When both groups are reported, the play state is requested before the time views, as
            // two separate posts.
            if(eventSet.hasInitCall("VideoState.VIDEO_START")
             || eventSet.hasInitCall("VideoState.VIDEO_STOP")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    public void run() {
                        object.updatePlayState();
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
     * The synchrony and worker maps stay empty for this panel, and each getter returns the shared
     * static map itself.
     */
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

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
