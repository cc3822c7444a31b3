/*
 * Routes three events to a TransformUILayer. EditorShowState transformation updates are called
 * inline from the synchrony map. Aspect and rotation changes of TransformSettings are held in the
 * main-thread map, and each calls its own fit-rect callback. The init call replays flagged names,
 * calling the transformation handler inline and posting the aspect and rotation callbacks
 * separately with ThreadUtils.runOnMainThread. Aspect and rotation are not merged into one check,
 * because they lead to different callbacks.
 */
package ly.img.android.pesdk.backend.layer;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("ALL")
public class $TransformUILayer_EventAccessor implements EventAccessorInterface {
    /**
     * Lookup is by exact event name; handlers cast the target to TransformUILayer, so any other
     * type throws ClassCastException.
     */
    private final static HashMap<String, Call> synchronyCalls;
    static {
        synchronyCalls = new HashMap<String, Call>();

        synchronyCalls.put("EditorShowState.TRANSFORMATION", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                TransformUILayer layer = (TransformUILayer) targetClass;
                // Passes the EditorShowState that the event set returns at dispatch time.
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

        // Aspect and rotation each get a dedicated callback, so the layer can tell which change
        // made its fit rectangle invalid.
        mainThreadCalls.put("TransformSettings.ASPECT", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                TransformUILayer layer = (TransformUILayer) targetClass;
                layer.onFitRectInvalidAfterAspectChange();
            }
        });

        mainThreadCalls.put("TransformSettings.ROTATION", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                TransformUILayer layer = (TransformUILayer) targetClass;
                layer.onFitRectInvalidAfterRotation();
            }
        });

    }

    @Override
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    /**
     * Empty, so getWorkerThreadCalls hands back no handlers for this layer.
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
     * Runs the transformation handler first and inline, then queues the main-thread callbacks for
     * whichever of aspect and rotation are flagged.
     */
    private static Call initCall = new Call() {
        @Override
        public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
            final TransformUILayer layer = (TransformUILayer) targetClass;
            if (eventSet.hasInitCall("EditorShowState.TRANSFORMATION")) {
                layer.onTransformationUpdated(eventSet.getStateModel(EditorShowState.class));
            }
            if (eventSet.hasInitCall("TransformSettings.ASPECT")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        layer.onFitRectInvalidAfterAspectChange();
                    }
                });
            }
            // Kept separate from the aspect check: with ASPECT and ROTATION both flagged, two
            // runnables are posted, one for each fit-rect callback.
            if (eventSet.hasInitCall("TransformSettings.ROTATION")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        layer.onFitRectInvalidAfterRotation();
                    }
                });
            }
        }
    };
}
