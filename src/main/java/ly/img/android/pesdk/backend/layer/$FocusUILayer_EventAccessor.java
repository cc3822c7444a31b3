/*
 * Routes named editor events to a FocusUILayer by looking each event name up in one of three
 * static maps of Call handlers, plus one init call. The maps are grouped by thread. The
 * EditorShowState transformation handler sits in the synchrony map and calls the layer directly,
 * while the four focus-setting handlers sit in the main-thread map. The init call replays those
 * same handlers for whichever event names the event set flags. It calls the transformation handler
 * inline and posts the rest through ThreadUtils.runOnMainThread, so the init path follows the same
 * thread grouping as the maps. Adding an event therefore means touching both its map entry and the
 * init call.
 */
package ly.img.android.pesdk.backend.layer;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("ALL")
public class $FocusUILayer_EventAccessor implements EventAccessorInterface {
    /**
     * Handlers keyed by exact event name, so a lookup in this HashMap matches only an identical
     * string; each handler casts the target to FocusUILayer, and passing any other object throws
     * ClassCastException.
     */
    private final static HashMap<String, Call> synchronyCalls;
    static {
        synchronyCalls = new HashMap<String, Call>();

        synchronyCalls.put("EditorShowState.TRANSFORMATION", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                FocusUILayer layer = (FocusUILayer) targetClass;
                // Fetches the EditorShowState from the event set at the moment of dispatch and
                // hands that model to the layer.
                layer.onTransformationUpdated(eventSet.getStateModel(EditorShowState.class));
            }
        });

    }

    @Override
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    private final static HashMap<String, Call> mainThreadCalls;
    static {
        mainThreadCalls = new HashMap<String, Call>();

        // Radius and position (the POSITION entry below) both end in onFocusAdjust, so a change to
        // either reruns the same adjustment.
        mainThreadCalls.put("FocusSettings.GRADIENT_RADIUS", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                FocusUILayer layer = (FocusUILayer) targetClass;
                layer.onFocusAdjust();
            }
        });

        mainThreadCalls.put("FocusSettings.INTENSITY", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                FocusUILayer layer = (FocusUILayer) targetClass;
                layer.onFocusIntensityChanged();
            }
        });

        // Mode changes get their own callback rather than the shared adjustment used for radius
        // and position.
        mainThreadCalls.put("FocusSettings.MODE", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                final FocusUILayer layer = (FocusUILayer) targetClass;
                layer.onFocusModeChanged();
            }
        });

        mainThreadCalls.put("FocusSettings.POSITION", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                final FocusUILayer layer = (FocusUILayer) targetClass;

                layer.onFocusAdjust();
            }
        });

    }

    @Override
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    /**
     * No entries, so the getter below returns an empty map and the layer receives no worker-thread
     * handlers.
     */
    private final static HashMap<String, Call> workerThreadCalls;
    static {
        workerThreadCalls = new HashMap<String, Call>();

    }

    @Override
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }

    @Override
    public Call getInitCall() {
        return initCall;
    }

    /**
     * Runs once for a target and checks each event name with hasInitCall, replaying only the
     * handlers whose names are flagged.
     */
    private static Call initCall = new Call() {
        @Override
        public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
            final FocusUILayer layer = (FocusUILayer) targetClass;
            if (eventSet.hasInitCall("EditorShowState.TRANSFORMATION")) {
                layer.onTransformationUpdated(eventSet.getStateModel(EditorShowState.class));
            }
            if (eventSet.hasInitCall("FocusSettings.MODE")) {
                // Posted with runOnMainThread because MODE lives in the main-thread map; calling
                // it inline here would run it on whatever thread invoked the init call.
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        layer.onFocusModeChanged();
                    }
                });
            }
            // The two names are joined with OR, so only one runnable is posted: with radius and
            // position both flagged, onFocusAdjust is queued once, not twice.
            if (eventSet.hasInitCall("FocusSettings.GRADIENT_RADIUS") || eventSet.hasInitCall("FocusSettings.POSITION")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        layer.onFocusAdjust();
                    }
                });
            }
            if (eventSet.hasInitCall("FocusSettings.INTENSITY")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        layer.onFocusIntensityChanged();
                    }
                });
            }
        }
    };
}
