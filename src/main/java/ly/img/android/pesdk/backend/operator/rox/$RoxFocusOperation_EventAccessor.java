/*
 * Marks a RoxFocusOperation dirty when any of four focus settings changes: gradient radius,
 * intensity, mode or position. The synchrony map registers one call per event, the init call
 * checks the same four names, and the main-thread and worker-thread maps stay empty.
 */
package ly.img.android.pesdk.backend.operator.rox;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

@SuppressWarnings({"unused", "WeakerAccess"})
public class $RoxFocusOperation_EventAccessor implements EventAccessorInterface {

    // All four entries share the same behavior; adding a new focus event here also needs a
    // matching check in the init call so the first setup reacts to it.
    private final static HashMap<String, Call> synchronyCalls = new HashMap<>();

    static {
        synchronyCalls.put("FocusSettings.GRADIENT_RADIUS",
                (eventSet, target, notifier) -> ((RoxFocusOperation) target).flagAsDirty());
        synchronyCalls.put("FocusSettings.INTENSITY",
                (eventSet, target, notifier) -> ((RoxFocusOperation) target).flagAsDirty());
        synchronyCalls.put("FocusSettings.MODE",
                (eventSet, target, notifier) -> ((RoxFocusOperation) target).flagAsDirty());
        synchronyCalls.put("FocusSettings.POSITION",
                (eventSet, target, notifier) -> ((RoxFocusOperation) target).flagAsDirty());
    }

    private final static HashMap<String, Call> mainThreadCalls = new HashMap<>();
    private final static HashMap<String, Call> workerThreadCalls = new HashMap<>();

    // The checks run in a different order from the map entries, which does not change the result.
    // Evaluation stops at the first event with an init call, so flagAsDirty runs at most once.
    private static Call initCall = (eventSet, target, notifier) -> {
        RoxFocusOperation element = ((RoxFocusOperation) target);
        if (eventSet.hasInitCall("FocusSettings.GRADIENT_RADIUS") ||
                eventSet.hasInitCall("FocusSettings.INTENSITY") ||
                eventSet.hasInitCall("FocusSettings.POSITION") ||
                eventSet.hasInitCall("FocusSettings.MODE")) {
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
