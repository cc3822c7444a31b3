/*
 * Feeds two events to a TextDesignGlLayer. Horizontal flips of TransformSettings are handled
 * inline through the synchrony map, and EditorShowState transformation changes are held in the
 * main-thread map. Each handler fetches its own state model from the event set and passes it to
 * the layer. The init call replays both when flagged, posting the transformation handler with
 * ThreadUtils.runOnMainThread and calling onFlipImage directly. The worker-thread map stays empty.
 */
package ly.img.android.pesdk.backend.layer;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("ALL")
public class $TextDesignGlLayer_EventAccessor implements EventAccessorInterface {
    private final static HashMap<String, Call> synchronyCalls;
    static {
        synchronyCalls = new HashMap<String, Call>();

        // Takes the TransformSettings model, unlike the transformation handler below, which takes
        // EditorShowState.
        synchronyCalls.put("TransformSettings.HORIZONTAL_FLIP", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                TextDesignGlLayer layer = (TextDesignGlLayer) targetClass;
                layer.onFlipImage(eventSet.getStateModel(TransformSettings.class));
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

        // Main-thread entry; the init call posts its replay for the same reason.
        mainThreadCalls.put("EditorShowState.TRANSFORMATION", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                TextDesignGlLayer layer = (TextDesignGlLayer) targetClass;
                layer.onWorldTransformationChanged(eventSet.getStateModel(EditorShowState.class));
            }
        });

    }

    @Override
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    /**
     * Empty, so getWorkerThreadCalls returns no handlers for this layer.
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

    private static Call initCall = new Call() {
        @Override
        public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
            final TextDesignGlLayer layer = (TextDesignGlLayer) targetClass;
            if (eventSet.hasInitCall("EditorShowState.TRANSFORMATION")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        // The model is read when the posted task runs, not when the init call
                        // queues it.
                        layer.onWorldTransformationChanged(eventSet.getStateModel(EditorShowState.class));
                    }
                });
            }
            // Not posted: runs on the thread calling the init call, like the synchrony entry for
            // the same event.
            if (eventSet.hasInitCall("TransformSettings.HORIZONTAL_FLIP")) {
                layer.onFlipImage(eventSet.getStateModel(TransformSettings.class));
            }
        }
    };
}
