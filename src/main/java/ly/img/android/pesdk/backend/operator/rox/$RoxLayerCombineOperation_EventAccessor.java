/*
 * Marks a RoxLayerCombineOperation dirty on five events: canvas mode, history creation, a change
 * in the layer list, the layer preview becoming dirty, and a transformation change. The synchrony
 * map holds one identical call per event, the init call checks the same five names, and the
 * main-thread and worker-thread maps stay empty.
 */
package ly.img.android.pesdk.backend.operator.rox;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

@SuppressWarnings("WeakerAccess")
public class $RoxLayerCombineOperation_EventAccessor implements EventAccessorInterface {

    /**
     * Every lambda casts the target to RoxLayerCombineOperation, so this accessor must only be
     * used with that type.
     */
    private final static HashMap<String, Call> synchronyCalls = new HashMap<>();

    static {
        synchronyCalls.put("EditorShowState.CANVAS_MODE",
                (eventSet, target, notifier) -> ((RoxLayerCombineOperation) target).flagAsDirty());
        synchronyCalls.put("HistoryState.HISTORY_CREATED",
                (eventSet, target, notifier) -> ((RoxLayerCombineOperation) target).flagAsDirty());
        synchronyCalls.put("LayerListSettings.LAYER_LIST",
                (eventSet, target, notifier) -> ((RoxLayerCombineOperation) target).flagAsDirty());
        synchronyCalls.put("LayerListSettings.PREVIEW_DIRTY",
                (eventSet, target, notifier) -> ((RoxLayerCombineOperation) target).flagAsDirty());
        synchronyCalls.put("TransformSettings.TRANSFORMATION",
                (eventSet, target, notifier) -> ((RoxLayerCombineOperation) target).flagAsDirty());
    }

    private final static HashMap<String, Call> mainThreadCalls = new HashMap<>();
    private final static HashMap<String, Call> workerThreadCalls = new HashMap<>();

    /**
     * If the event set has an init call for any of the five events, the operation is flagged once;
     * the OR chain stops at the first match. With none of them present the call does nothing.
     */
    private static Call initCall = (eventSet, target, notifier) -> {
        RoxLayerCombineOperation element = ((RoxLayerCombineOperation) target);
        if (eventSet.hasInitCall("EditorShowState.CANVAS_MODE") ||
                eventSet.hasInitCall("HistoryState.HISTORY_CREATED") ||
                eventSet.hasInitCall("LayerListSettings.LAYER_LIST") ||
                eventSet.hasInitCall("LayerListSettings.PREVIEW_DIRTY") ||
                eventSet.hasInitCall("TransformSettings.TRANSFORMATION")) {
            element.flagAsDirty();
        }
    };

    /**
     * The same static map is returned on every call, so any change made by a caller would affect
     * all instances of this accessor.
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

    @Override
    public Call getInitCall() {
        return initCall;
    }


}
