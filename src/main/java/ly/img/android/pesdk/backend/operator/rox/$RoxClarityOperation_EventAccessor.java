/*
 * Maps the ColorAdjustmentSettings CLARITY event to a call that marks a RoxClarityOperation dirty.
 * The same event drives the init call, and the main-thread and worker-thread maps stay empty.
 */
package ly.img.android.pesdk.backend.operator.rox;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

@SuppressWarnings({"unused"})
public class $RoxClarityOperation_EventAccessor implements EventAccessorInterface {

    // The lambda casts the untyped target to RoxClarityOperation, so pairing this accessor with
    // another type would fail at the cast.
    private final static HashMap<String, Call> synchronyCalls = new HashMap<>();

    static {
        synchronyCalls.put("ColorAdjustmentSettings.CLARITY",
                (eventSet, target, notifier) -> ((RoxClarityOperation) target).flagAsDirty());
    }

    private final static HashMap<String, Call> mainThreadCalls = new HashMap<>();
    private final static HashMap<String, Call> workerThreadCalls = new HashMap<>();

    // Does nothing unless CLARITY has an init call in the event set.
    private static Call initCall = (eventSet, target, notifier) -> {
        RoxClarityOperation element = ((RoxClarityOperation) target);
        if (eventSet.hasInitCall("ColorAdjustmentSettings.CLARITY")) {
            element.flagAsDirty();
        }
    };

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

    @Override
    public Call getInitCall() {
        return initCall;
    }

}
