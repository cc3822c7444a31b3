/*
 * Maps the filter settings events FILTER and INTENSITY to a call that marks a RoxFilterOperation
 * dirty. The synchrony map and the init call react to the same two names, and the main-thread and
 * worker-thread maps are never filled.
 */
package ly.img.android.pesdk.backend.operator.rox;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

@SuppressWarnings("WeakerAccess")
public class $RoxFilterOperation_EventAccessor implements EventAccessorInterface {

    /**
     * Each lambda casts the target to RoxFilterOperation before flagging it, so the target must be
     * of that type.
     */
    private final static HashMap<String, Call> synchronyCalls = new HashMap<>();

    static {
        synchronyCalls.put("FilterSettings.FILTER",
                (eventSet, target, notifier) -> ((RoxFilterOperation) target).flagAsDirty());
        synchronyCalls.put("FilterSettings.INTENSITY",
                (eventSet, target, notifier) -> ((RoxFilterOperation) target).flagAsDirty());
    }

    private final static HashMap<String, Call> mainThreadCalls = new HashMap<>();
    private final static HashMap<String, Call> workerThreadCalls = new HashMap<>();

    /**
     * A single flagAsDirty results whether one or both of the events have init calls, because the
     * OR stops at the first true check.
     */
    private static Call initCall = (eventSet, target, notifier) -> {
        RoxFilterOperation element = ((RoxFilterOperation) target);
        if (eventSet.hasInitCall("FilterSettings.FILTER") ||
                eventSet.hasInitCall("FilterSettings.INTENSITY")) {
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
