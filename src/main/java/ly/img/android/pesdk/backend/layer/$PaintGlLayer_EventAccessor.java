/*
 * Connects a PaintGlLayer to two editor-show events. A cancelled layer event is handled inline
 * through the synchrony map by ending the current touch. A transformation change is held in the
 * main-thread map and passed the current EditorShowState. The init call replays both for flagged
 * names, posting the transformation handler through ThreadUtils.runOnMainThread as its map entry
 * implies and calling onTouchEnd inline.
 */
package ly.img.android.pesdk.backend.layer;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("ALL")
public class $PaintGlLayer_EventAccessor implements EventAccessorInterface {
    private final static HashMap<String, Call> synchronyCalls;
    static {
        synchronyCalls = new HashMap<String, Call>();

        // A cancelled layer event is handled like the end of a touch, by calling onTouchEnd.
        synchronyCalls.put("EditorShowState.CANCELED_LAYER_EVENT", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                PaintGlLayer layer = (PaintGlLayer) targetClass;
                layer.onTouchEnd();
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

        // Passes the EditorShowState read from the event set when the handler runs.
        mainThreadCalls.put("EditorShowState.TRANSFORMATION", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                PaintGlLayer layer = (PaintGlLayer) targetClass;
                layer.onWorldTransformationChanged(eventSet.getStateModel(EditorShowState.class));
            }
        });

    }

    @Override
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    /**
     * No entries, so no paint work is grouped for a worker thread.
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
     * Casts the target to PaintGlLayer; the layer variable is final so the posted runnable below
     * can capture it.
     */
    private static Call initCall = new Call() {
        @Override
        public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
            final PaintGlLayer layer = (PaintGlLayer) targetClass;
            if (eventSet.hasInitCall("EditorShowState.TRANSFORMATION")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        // The state model is looked up when the runnable runs rather than when it
                        // is posted, so the layer gets what the event set returns at that later
                        // moment.
                        layer.onWorldTransformationChanged(eventSet.getStateModel(EditorShowState.class));
                    }
                });
            }
            // Called directly without posting, matching the synchrony map entry for the same
            // event.
            if (eventSet.hasInitCall("EditorShowState.CANCELED_LAYER_EVENT")) {
                layer.onTouchEnd();
            }
        }
    };
}
