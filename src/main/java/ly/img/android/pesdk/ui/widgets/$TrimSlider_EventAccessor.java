/*
 * Drives a TrimSlider from video composition and playback events. A changed video list or video
 * start time calls updateVideoList, and a new presentation time calls onUpdateCurrentTime; neither
 * call is given arguments. All three handlers are in the main-thread map. The init call posts the
 * same methods through ThreadUtils.runOnMainThread for events the set reports through hasInitCall.
 */
package ly.img.android.pesdk.ui.widgets;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

/** @suppress */
public class $TrimSlider_EventAccessor implements EventAccessorInterface {

    /**
     * Static and shared by all sliders; only mainThreadCalls is filled.
     */
    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

    /**
     * Placeholder replaced by the static block at class load.
     */
    private static Call initCall = (eventSet, target, isInit) -> { };

    static {
        mainThreadCalls.put("VideoCompositionSettings.VIDEO_LIST_CHANGED",
            new Call() {
                @Override
                public void onNext(@NonNull EventSetInterface set, @NonNull Object listener,
                    boolean initCall) {
                    TrimSlider owner = (TrimSlider) listener;
                    owner.updateVideoList();
                }
            });
        // A start-time change goes through the same updateVideoList as a list change.
        mainThreadCalls.put("VideoCompositionSettings.VIDEO_START_TIME",
            new Call() {
                @Override
                public void onNext(@NonNull EventSetInterface set, @NonNull Object listener,
                    boolean initCall) {
                    TrimSlider owner = (TrimSlider) listener;
                    owner.updateVideoList();
                }
            });
        mainThreadCalls.put("VideoState.PRESENTATION_TIME",
            new Call() {
                @Override
                public void onNext(@NonNull EventSetInterface set, @NonNull Object listener,
                    boolean initCall) {
                    TrimSlider owner = (TrimSlider) listener;
                    owner.onUpdateCurrentTime();
                }
            });


        initCall = new Call() {
            @Override
            public void onNext(@NonNull EventSetInterface set, @NonNull Object listener, boolean initCall) {
                final TrimSlider owner = (TrimSlider) listener;
                // Presentation time is checked first. When a set reports it along with a list or
                // start-time event, onUpdateCurrentTime is posted before updateVideoList.
                if (set.hasInitCall("VideoState.PRESENTATION_TIME")) {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            owner.onUpdateCurrentTime();
                        }
                    });
                }
                // The two composition events are OR-ed, so a set reporting both posts
                // updateVideoList once.
                if (set.hasInitCall("VideoCompositionSettings.VIDEO_LIST_CHANGED")
                    || set.hasInitCall("VideoCompositionSettings.VIDEO_START_TIME")) {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            owner.updateVideoList();
                        }
                    });
                }

            }
        };
    }

    @Override
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    @Override
    public Map<String, Call> getMainThreadCalls() {
        // The static map itself, not a copy, holding three entries.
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
