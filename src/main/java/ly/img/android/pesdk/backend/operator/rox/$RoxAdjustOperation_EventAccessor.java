/*
 * Maps the ColorAdjustmentSettings PREVIEW_DIRTY event to a call that marks a RoxAdjustOperation
 * dirty. The same event triggers the init call, and the main-thread and worker-thread maps are
 * never filled.
 */
package ly.img.android.pesdk.backend.operator.rox;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

@SuppressWarnings("WeakerAccess")
public class $RoxAdjustOperation_EventAccessor implements EventAccessorInterface {

    /**
     * The lambda casts the target to RoxAdjustOperation, so this accessor is only valid for that
     * type.
     */
    private final static HashMap<String, Call> synchronyCalls = new HashMap<>();

    static {
        synchronyCalls.put("ColorAdjustmentSettings.PREVIEW_DIRTY",
                (eventSet, target, notifier) -> ((RoxAdjustOperation) target).flagAsDirty());
    }

    private final static HashMap<String, Call> mainThreadCalls = new HashMap<>();
    private final static HashMap<String, Call> workerThreadCalls = new HashMap<>();

    /**
     * Marks the operation dirty only when the event set holds an init call for PREVIEW_DIRTY;
     * otherwise it does nothing.
     */
    private static Call initCall = (eventSet, target, notifier) -> {
        RoxAdjustOperation element = ((RoxAdjustOperation) target);
        if (eventSet.hasInitCall("ColorAdjustmentSettings.PREVIEW_DIRTY")) {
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
