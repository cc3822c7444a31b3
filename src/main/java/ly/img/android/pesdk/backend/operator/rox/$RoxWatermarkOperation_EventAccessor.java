/*
 * Maps four watermark settings events to invalidation calls on RoxWatermarkOperation, all in the
 * synchrony map. ALIGNMENT and INSET share invalidatePosition, IMAGE calls invalidateImageSource
 * and SIZE calls invalidateImageSize. The main-thread and worker-thread maps stay empty, and the
 * init call only casts its target, so none of these invalidations runs at init.
 */
package ly.img.android.pesdk.backend.operator.rox;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

/**
 * <p><b>Generated Event Accessor class.</b></p>
 * Maps event names to the calls on the bound operation.
 */
public class $RoxWatermarkOperation_EventAccessor implements EventAccessorInterface {

    /**
     * Keys are event-name strings, and HashMap.put replaces an entry on a duplicate key, so each
     * name maps to at most one call per map.
     */
    private final static HashMap<String, Call> synchronyCalls;

    private final static HashMap<String, Call> mainThreadCalls;

    private final static HashMap<String, Call> workerThreadCalls;

    private static Call initCall;

    static {
        synchronyCalls = new HashMap<>();
        mainThreadCalls = new HashMap<>();
        workerThreadCalls = new HashMap<>();



        // ALIGNMENT and INSET both lead only to invalidatePosition; neither one invalidates the
        // image source or size.
        synchronyCalls.put("WatermarkSettings.ALIGNMENT", (eventSet, target, hasSkipInitCall) -> {
            RoxWatermarkOperation boundTarget = (RoxWatermarkOperation)target;
            boundTarget.invalidatePosition();
        });

        synchronyCalls.put("WatermarkSettings.IMAGE", (eventSet, target, hasSkipInitCall) -> {
            RoxWatermarkOperation boundTarget = (RoxWatermarkOperation)target;
            boundTarget.invalidateImageSource();
        });

        synchronyCalls.put("WatermarkSettings.INSET", (eventSet, target, hasSkipInitCall) -> {
            RoxWatermarkOperation boundTarget = (RoxWatermarkOperation)target;
            boundTarget.invalidatePosition();
        });

        synchronyCalls.put("WatermarkSettings.SIZE", (eventSet, target, hasSkipInitCall) -> {
            RoxWatermarkOperation boundTarget = (RoxWatermarkOperation)target;
            boundTarget.invalidateImageSize();
        });

        initCall = (eventSet, target, hasSkipInitCall) -> {
            RoxWatermarkOperation boundTarget = (RoxWatermarkOperation)target;
        };
    }

    /**
     * Returns the shared static map itself, so every instance of this accessor exposes the same
     * entries.
     */
    @Override
    public Map<String, Call> getSynchronyCalls() {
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

    /**
     * @return the callback to initialize states.
     */
    @Override
    public Call getInitCall() {
        return initCall;
    }
}
