/*
 * Connects "EditorShowState.PREVIEW_DIRTY" to RoxScreenOperation.flagAsDirty by two routes. A
 * synchrony-map call flags the operation whenever the event is dispatched, and the init call flags
 * it only when the passed event set reports an init call for that same name. The main-thread and
 * worker-thread maps are created but left empty.
 */
package ly.img.android.pesdk.backend.operator.rox;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

/**
 * <p><b>Generated Event Accessor class.</b></p>
 * Maps event names to the calls on the bound operation.
 */
public class $RoxScreenOperation_EventAccessor implements EventAccessorInterface {

    private final static HashMap<String, Call> synchronyCalls;

    private final static HashMap<String, Call> mainThreadCalls;

    private final static HashMap<String, Call> workerThreadCalls;

    private static Call initCall;

    static {
        synchronyCalls = new HashMap<>();
        mainThreadCalls = new HashMap<>();
        workerThreadCalls = new HashMap<>();



        // This call ignores hasSkipInitCall and always marks the operation dirty, unlike the load
        // accessor's worker call.
        synchronyCalls.put("EditorShowState.PREVIEW_DIRTY", (eventSet, target, hasSkipInitCall) -> {
            RoxScreenOperation boundTarget = (RoxScreenOperation)target;
            boundTarget.flagAsDirty();
        });

        initCall = (eventSet, target, hasSkipInitCall) -> {
            RoxScreenOperation boundTarget = (RoxScreenOperation)target;
            // The key must match the synchrony entry above, so that init and live dispatch react
            // to the same event.
            if (eventSet.hasInitCall("EditorShowState.PREVIEW_DIRTY")) {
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
