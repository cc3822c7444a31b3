/*
 * Maps the two filter settings events, FILTER and INTENSITY, to a call that marks a
 * GlFilterOperation dirty. The synchrony map and the init call both end in flagAsDirty on the
 * target, and the main-thread and worker-thread maps stay empty.
 */
package ly.img.android.pesdk.backend.operator.preview;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

@SuppressWarnings("WeakerAccess")
public class $GlFilterOperation_EventAccessor implements EventAccessorInterface {

    /**
     * Keyed by event name; each lambda casts the untyped target to GlFilterOperation, so the
     * accessor must only be paired with that type.
     */
    private final static HashMap<String, Call> synchronyCalls = new HashMap<>();

    static {
        synchronyCalls.put("FilterSettings.FILTER",
                (eventSet, target, notifier) -> ((GlFilterOperation) target).flagAsDirty());
        synchronyCalls.put("FilterSettings.INTENSITY",
                (eventSet, target, notifier) -> ((GlFilterOperation) target).flagAsDirty());
    }

    private final static HashMap<String, Call> mainThreadCalls = new HashMap<>();
    private final static HashMap<String, Call> workerThreadCalls = new HashMap<>();

    /**
     * The || stops at the first match, so flagAsDirty runs at most once even when both events have
     * init calls.
     */
    private static Call initCall = (eventSet, target, notifier) -> {
        GlFilterOperation element = ((GlFilterOperation) target);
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
