/*
 * Marks a RoxCropMaskOperation dirty when the transform aspect changes or an export starts. Both
 * events are handled the same way in the synchrony map and in the init call, and the main-thread
 * and worker-thread maps stay empty.
 */
package ly.img.android.pesdk.backend.operator.rox;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

@SuppressWarnings({"unused"})
public class $RoxCropMaskOperation_EventAccessor implements EventAccessorInterface {

    // Both entries run the same flagAsDirty call, so it does not matter which of the two events
    // fires.
    private final static HashMap<String, Call> synchronyCalls = new HashMap<>();

    static {
        synchronyCalls.put("ProgressState.EXPORT_START",
                (eventSet, target, notifier) -> ((RoxCropMaskOperation) target).flagAsDirty());
        synchronyCalls.put("TransformSettings.ASPECT",
                (eventSet, target, notifier) -> ((RoxCropMaskOperation) target).flagAsDirty());
    }

    private final static HashMap<String, Call> mainThreadCalls = new HashMap<>();
    private final static HashMap<String, Call> workerThreadCalls = new HashMap<>();

    // The OR stops at the first match, so the operation is flagged at most once even when both
    // events have init calls.
    private static Call initCall = (eventSet, target, notifier) -> {
        RoxCropMaskOperation element = ((RoxCropMaskOperation) target);
        if (eventSet.hasInitCall("TransformSettings.ASPECT")
                || eventSet.hasInitCall("ProgressState.EXPORT_START")) {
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
