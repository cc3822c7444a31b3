/*
 * Connects ColorOptionToolPanel to the pipette color event. A change calls setPipetteColor from
 * the main-thread map, and the init call posts the same call through ThreadUtils.runOnMainThread
 * when the event set flags that name. The synchronous and worker maps stay empty.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("all")
public class $ColorOptionToolPanel_EventAccessor implements EventAccessorInterface {
    private final static HashMap<String, Call> synchronyCalls = new HashMap<>();

    private final static HashMap<String, Call> mainThreadCalls = new HashMap<>();

    static {
        // The handler reads no state model, and setPipetteColor is called without arguments.
        mainThreadCalls.put("ColorPipetteState.COLOR", (eventSet, caller, isStickyCall) -> ((ColorOptionToolPanel) caller).setPipetteColor());
    }

    private final static HashMap<String, Call> workerThreadCalls = new HashMap<>();

    private static Call initCall = (eventSet, caller, isStickyCall) -> {
        final ColorOptionToolPanel object = (ColorOptionToolPanel) caller;
        // If this name is not flagged, nothing is posted at init and the pipette color is set only
        // on the first live event.
        if (eventSet.hasInitCall("ColorPipetteState.COLOR")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.setPipetteColor();
                }
            });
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
