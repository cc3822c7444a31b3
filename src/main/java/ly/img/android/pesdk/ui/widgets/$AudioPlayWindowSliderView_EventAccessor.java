/*
 * Binds an AudioPlayWindowSliderView to editor events by event name. Selecting an audio overlay
 * calls updateSource, and a changed overlay start time or video presentation time calls
 * updateView. All three handlers sit in the synchrony map, so the main-thread and worker-thread
 * maps stay empty. The init call replays the same two methods for whichever of these events the
 * event set reports through hasInitCall. Maps and init call are static, built once at class load
 * and shared by every slider.
 */
package ly.img.android.pesdk.ui.widgets;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

/** @suppress */
public class $AudioPlayWindowSliderView_EventAccessor implements EventAccessorInterface {

    /**
     * Keyed by event name string; each handler casts the listener to AudioPlayWindowSliderView, so
     * any other object fails with ClassCastException.
     */
    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

    /**
     * Starts as a no-op and is reassigned in the static block, which runs at class load before
     * getInitCall can be reached.
     */
    private static Call initCall = (eventSet, target, isInit) -> { };

    static {
        synchronyCalls.put("AudioOverlaySettings.AUDIO_OVERLAY_SELECTED",
            new Call() {
                @Override
                public void onNext(@NonNull EventSetInterface set, @NonNull Object listener,
                    boolean initCall) {
                    AudioPlayWindowSliderView owner = (AudioPlayWindowSliderView) listener;
                    owner.updateSource();
                }
            });
        synchronyCalls.put("AudioOverlaySettings.START_TIME",
            new Call() {
                @Override
                public void onNext(@NonNull EventSetInterface set, @NonNull Object listener,
                    boolean initCall) {
                    AudioPlayWindowSliderView owner = (AudioPlayWindowSliderView) listener;
                    owner.updateView();
                }
            });
        synchronyCalls.put("VideoState.PRESENTATION_TIME",
            new Call() {
                @Override
                public void onNext(@NonNull EventSetInterface set, @NonNull Object listener,
                    boolean initCall) {
                    AudioPlayWindowSliderView owner = (AudioPlayWindowSliderView) listener;
                    owner.updateView();
                }
            });

        initCall = new Call() {
            @Override
            public void onNext(@NonNull EventSetInterface set, @NonNull Object listener, boolean initCall) {
                final AudioPlayWindowSliderView owner = (AudioPlayWindowSliderView) listener;
                // Both time events share one check, so a set reporting PRESENTATION_TIME and
                // START_TIME still calls updateView once, and always before updateSource. These
                // calls run directly on the calling thread, with no ThreadUtils hand-off.
                if (set.hasInitCall("VideoState.PRESENTATION_TIME")
                    || set.hasInitCall("AudioOverlaySettings.START_TIME")) {
                    owner.updateView();
                }
                if (set.hasInitCall("AudioOverlaySettings.AUDIO_OVERLAY_SELECTED")) {
                    owner.updateSource();
                }
            }
        };
    }

    @Override
    public Map<String, Call> getSynchronyCalls() {
        // Returns the static map itself, not a copy.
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
