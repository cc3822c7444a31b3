/*
 * Routes one event to a RoxLoadOperation. When "EditorShowState.IMAGE_RECT" is dispatched through
 * the worker-thread map, its call casts the target and runs uploadImageToTexture, unless
 * hasSkipInitCall is true. The synchrony and main-thread maps stay empty. The init call does
 * nothing beyond its cast, so IMAGE_RECT has no init-time counterpart.
 */
package ly.img.android.pesdk.backend.operator.rox;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

/**
 * <p><b>Generated Event Accessor class.</b></p>
 * Maps event names to the calls on the bound operation.
 */
public class $RoxLoadOperation_EventAccessor implements EventAccessorInterface {

    private final static HashMap<String, Call> synchronyCalls;

    private final static HashMap<String, Call> mainThreadCalls;

    private final static HashMap<String, Call> workerThreadCalls;

    private static Call initCall;

    static {
        synchronyCalls = new HashMap<>();
        mainThreadCalls = new HashMap<>();
        workerThreadCalls = new HashMap<>();



        // The cast runs before the skip check, so a target that is not a RoxLoadOperation throws
        // ClassCastException even when the upload would be skipped.
        workerThreadCalls.put("EditorShowState.IMAGE_RECT", (eventSet, target, hasSkipInitCall) -> {
            RoxLoadOperation boundTarget = (RoxLoadOperation)target;
            if (hasSkipInitCall) {
                return;
            }
            boundTarget.uploadImageToTexture();
        });

        initCall = (eventSet, target, hasSkipInitCall) -> {
            RoxLoadOperation boundTarget = (RoxLoadOperation)target;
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
