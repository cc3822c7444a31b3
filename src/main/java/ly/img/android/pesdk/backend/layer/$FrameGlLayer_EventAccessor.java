/*
 * Maps frame, crop and export event names to two FrameGlLayer callbacks:
 * onLayerDirty$pesdk_backend_frame_release and onSettingsChangeEvent. Every handler sits in the
 * synchrony map and is called inline. The main-thread and worker-thread maps stay empty, so the
 * layer receives nothing through those paths. The init call folds the seven names into two OR
 * checks, one per callback, so each callback runs at most once per init no matter how many of its
 * names are flagged.
 */
package ly.img.android.pesdk.backend.layer;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

@SuppressWarnings("ALL")
public class $FrameGlLayer_EventAccessor implements EventAccessorInterface {
    /**
     * Handlers looked up by exact event-name string; each casts the target to FrameGlLayer, so any
     * other target type throws ClassCastException.
     */
    private final static HashMap<String, Call> synchronyCalls;
    static {
        synchronyCalls = new HashMap<String, Call>();

        synchronyCalls.put("EditorSaveState.EXPORT_DONE", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                FrameGlLayer layer = (FrameGlLayer) targetClass;
                layer.onSettingsChangeEvent();
            }
        });

        // Frame config, frame scale and export-done all trigger the same settings refresh, while
        // opacity, aspect and crop translation only mark the layer dirty.
        synchronyCalls.put("FrameSettings.FRAME_CONFIG", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                FrameGlLayer layer = (FrameGlLayer) targetClass;
                layer.onSettingsChangeEvent();
            }
        });

        synchronyCalls.put("FrameSettings.FRAME_OPACITY", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                FrameGlLayer layer = (FrameGlLayer) targetClass;
                layer.onLayerDirty$pesdk_backend_frame_release();
            }
        });

        synchronyCalls.put("FrameSettings.FRAME_SCALE", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                FrameGlLayer layer = (FrameGlLayer) targetClass;
                layer.onSettingsChangeEvent();
            }
        });

        synchronyCalls.put("TransformSettings.ASPECT", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                FrameGlLayer layer = (FrameGlLayer) targetClass;
                layer.onLayerDirty$pesdk_backend_frame_release();
            }
        });

        // Crop rect is the only event that needs both callbacks; it marks the layer dirty first
        // and then refreshes settings, the same order the init call uses.
        synchronyCalls.put("TransformSettings.CROP_RECT", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                FrameGlLayer layer = (FrameGlLayer) targetClass;
                layer.onLayerDirty$pesdk_backend_frame_release();
                layer.onSettingsChangeEvent();
            }
        });

        synchronyCalls.put("TransformSettings.CROP_RECT_TRANSLATE", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                FrameGlLayer layer = (FrameGlLayer) targetClass;
                layer.onLayerDirty$pesdk_backend_frame_release();
            }
        });

    }

    @Override
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    /**
     * Empty, so getMainThreadCalls returns a map with no entries for this layer.
     */
    private final static HashMap<String, Call> mainThreadCalls;
    static {
        mainThreadCalls = new HashMap<String, Call>();

    }

    @Override
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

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
     * Checks the flagged names in two groups; for example, with CROP_RECT and FRAME_OPACITY both
     * flagged, the first check fires onLayerDirty once and the second fires onSettingsChangeEvent
     * once.
     */
    private static Call initCall = new Call() {
        @Override
        public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
            final FrameGlLayer layer = (FrameGlLayer) targetClass;
            if (eventSet.hasInitCall("TransformSettings.ASPECT") || eventSet.hasInitCall("TransformSettings.CROP_RECT") || eventSet.hasInitCall("TransformSettings.CROP_RECT_TRANSLATE") || eventSet.hasInitCall("FrameSettings.FRAME_OPACITY")) {
                layer.onLayerDirty$pesdk_backend_frame_release();
            }
            // CROP_RECT appears in both conditions to match its two-callback synchrony handler;
            // dropping it from either would make init differ from live dispatch of that event.
            if (eventSet.hasInitCall("FrameSettings.FRAME_SCALE") || eventSet.hasInitCall("FrameSettings.FRAME_CONFIG") || eventSet.hasInitCall("TransformSettings.CROP_RECT") || eventSet.hasInitCall("EditorSaveState.EXPORT_DONE")) {
                layer.onSettingsChangeEvent();
            }
        }
    };
}
