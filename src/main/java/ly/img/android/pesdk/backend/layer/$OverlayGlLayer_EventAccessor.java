/*
 * Dispatches overlay-settings and export events to an OverlayGlLayer through two callbacks.
 * Intensity and blend mode call onRenderNeededEvent, and backdrop, reverted state and finished
 * export call onCacheInvalidEvent. All five handlers live in the synchrony map and run inline,
 * while the main-thread and worker-thread maps hold no entries. The init call groups the names by
 * callback with OR checks, so each callback runs at most once however many of its names the event
 * set flags.
 */
package ly.img.android.pesdk.backend.layer;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

@SuppressWarnings("ALL")
public class $OverlayGlLayer_EventAccessor implements EventAccessorInterface {
    /**
     * Lookup is by exact event-name string; each handler casts the target to OverlayGlLayer, so
     * another target type throws ClassCastException.
     */
    private final static HashMap<String, Call> synchronyCalls;
    static {
        synchronyCalls = new HashMap<String, Call>();

        synchronyCalls.put("EditorSaveState.EXPORT_DONE", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                OverlayGlLayer layer = (OverlayGlLayer) targetClass;
                layer.onCacheInvalidEvent();
            }
        });

        // Backdrop changes, state reverts and export completion invalidate the cached overlay,
        // whereas blend mode and intensity only ask for a redraw.
        synchronyCalls.put("OverlaySettings.BACKDROP", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                OverlayGlLayer layer = (OverlayGlLayer) targetClass;
                layer.onCacheInvalidEvent();
            }
        });

        synchronyCalls.put("OverlaySettings.BLEND_MODE", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                OverlayGlLayer layer = (OverlayGlLayer) targetClass;
                layer.onRenderNeededEvent();
            }
        });

        synchronyCalls.put("OverlaySettings.INTENSITY", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                OverlayGlLayer layer = (OverlayGlLayer) targetClass;
                layer.onRenderNeededEvent();
            }
        });

        // A reverted state takes the same cache-invalidation path as a backdrop change.
        synchronyCalls.put("OverlaySettings.STATE_REVERTED", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                OverlayGlLayer layer = (OverlayGlLayer) targetClass;
                layer.onCacheInvalidEvent();
            }
        });

    }

    @Override
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    /**
     * Empty, so no overlay handler is meant for the main thread.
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
     * Replays flagged names inline on the calling thread, matching the synchrony map where every
     * overlay handler lives.
     */
    private static Call initCall = new Call() {
        @Override
        public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
            final OverlayGlLayer layer = (OverlayGlLayer) targetClass;
            // The redraw check runs before the invalidation check; with INTENSITY and BACKDROP
            // both flagged, onRenderNeededEvent runs once and then onCacheInvalidEvent runs once.
            if (eventSet.hasInitCall("OverlaySettings.INTENSITY") || eventSet.hasInitCall("OverlaySettings.BLEND_MODE")) {
                layer.onRenderNeededEvent();
            }
            if (eventSet.hasInitCall("OverlaySettings.STATE_REVERTED") || eventSet.hasInitCall("OverlaySettings.BACKDROP") || eventSet.hasInitCall("EditorSaveState.EXPORT_DONE")) {
                layer.onCacheInvalidEvent();
            }
        }
    };
}
