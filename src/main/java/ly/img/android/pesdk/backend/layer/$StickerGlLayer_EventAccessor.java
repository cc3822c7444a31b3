/*
 * Forwards EditorShowState transformation changes to a StickerGlLayer, the only event this
 * accessor handles. Its one handler sits in the main-thread map, and the synchrony and
 * worker-thread maps are empty. The init call posts the same handler through
 * ThreadUtils.runOnMainThread when the event set flags the transformation name.
 */
package ly.img.android.pesdk.backend.layer;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("ALL")
public class $StickerGlLayer_EventAccessor implements EventAccessorInterface {
    /**
     * Empty, so nothing for stickers runs inline on the dispatching thread.
     */
    private final static HashMap<String, Call> synchronyCalls;
    static {
        synchronyCalls = new HashMap<String, Call>();

    }

    @Override
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    private final static HashMap<String, Call> mainThreadCalls;
    static {
        mainThreadCalls = new HashMap<String, Call>();

        // Casts the target to StickerGlLayer and passes it the EditorShowState from the event set.
        mainThreadCalls.put("EditorShowState.TRANSFORMATION", new Call() {
            @Override
            public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
                StickerGlLayer layer = (StickerGlLayer) targetClass;
                layer.onWorldTransformationChanged(eventSet.getStateModel(EditorShowState.class));
            }
        });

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
     * Checks only the transformation name, since it is the single event this accessor maps.
     */
    private static Call initCall = new Call() {
        @Override
        public void onNext(EventSetInterface eventSet, Object targetClass, boolean janitor) {
            final StickerGlLayer layer = (StickerGlLayer) targetClass;
            if (eventSet.hasInitCall("EditorShowState.TRANSFORMATION")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        // EditorShowState is fetched inside the runnable, so the layer sees the
                        // state as the event set reports it when the main thread runs the task.
                        layer.onWorldTransformationChanged(eventSet.getStateModel(EditorShowState.class));
                    }
                });
            }
        }
    };
}
