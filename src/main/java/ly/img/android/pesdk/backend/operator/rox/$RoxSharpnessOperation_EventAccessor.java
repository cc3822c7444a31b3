/*
 * Connects "ColorAdjustmentSettings.SHARPNESS" to RoxSharpnessOperation.flagAsDirty by two routes.
 * A synchrony-map call flags the operation each time the event is dispatched, and the init call
 * flags it only if the event set reports an init call for that same name. The main-thread and
 * worker-thread maps stay empty, so no sharpness work is routed there.
 */
package ly.img.android.pesdk.backend.operator.rox;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

/**
 * <p><b>Generated Event Accessor class.</b></p>
 * Maps event names to the calls on the bound operation.
 */
public class $RoxSharpnessOperation_EventAccessor implements EventAccessorInterface {

    private final static HashMap<String, Call> synchronyCalls;

    private final static HashMap<String, Call> mainThreadCalls;

    private final static HashMap<String, Call> workerThreadCalls;

    private static Call initCall;

    static {
        synchronyCalls = new HashMap<>();
        mainThreadCalls = new HashMap<>();
        workerThreadCalls = new HashMap<>();



        // hasSkipInitCall is not read here, so the operation is marked dirty on every dispatch of
        // this key.
        synchronyCalls.put("ColorAdjustmentSettings.SHARPNESS", (eventSet, target, hasSkipInitCall) -> {
            RoxSharpnessOperation boundTarget = (RoxSharpnessOperation)target;
            boundTarget.flagAsDirty();
        });

        initCall = (eventSet, target, hasSkipInitCall) -> {
            RoxSharpnessOperation boundTarget = (RoxSharpnessOperation)target;
            // This string must stay identical to the synchrony key above, or the init-time
            // flagging and the live flagging would respond to different events.
            if (eventSet.hasInitCall("ColorAdjustmentSettings.SHARPNESS")) {
                boundTarget.flagAsDirty();
            }
        };
    }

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
