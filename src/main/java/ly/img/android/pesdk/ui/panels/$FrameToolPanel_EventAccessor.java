/*
 * Keeps FrameToolPanel in step with the transform aspect setting. An aspect change calls
 * onAspectChange with the TransformSettings model from the main-thread map. The init call posts
 * the same call through ThreadUtils.runOnMainThread when the event set flags the aspect event.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("all")
public class $FrameToolPanel_EventAccessor implements EventAccessorInterface {
    private final static HashMap<String, Call> synchronyCalls = new HashMap<>();

    private final static HashMap<String, Call> mainThreadCalls = new HashMap<>();

    static {
        // The TransformSettings model is fetched from the event set on every call; the accessor
        // does not hold it.
        mainThreadCalls.put("TransformSettings.ASPECT", (eventSet, caller, isStickyCall) -> ((FrameToolPanel) caller).onAspectChange(eventSet.getStateModel(TransformSettings.class)));
    }

    private final static HashMap<String, Call> workerThreadCalls = new HashMap<>();

    private static Call initCall = (eventSet, caller, isStickyCall) -> {
        final FrameToolPanel object = (FrameToolPanel) caller;
        // If this name is not flagged, nothing is posted, and the panel gets no aspect update
        // until the first live event.
        if (eventSet.hasInitCall("TransformSettings.ASPECT")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.onAspectChange(eventSet.getStateModel(TransformSettings.class));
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
