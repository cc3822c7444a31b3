/*
 * Binds AudioGalleryToolPanel to the editor's pause, resume and shutdown events. All three
 * handlers sit in the synchronous map and call the matching onApp method on the caller. The
 * main-thread and worker maps stay empty.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

@SuppressWarnings("all")
public class $AudioGalleryToolPanel_EventAccessor implements EventAccessorInterface {
    private final static HashMap<String, Call> synchronyCalls = new HashMap<>();

    static {
        synchronyCalls.put("EditorShowState.PAUSE", (eventSet, caller, isStickyCall) -> ((AudioGalleryToolPanel) caller).onAppPause());
        synchronyCalls.put("EditorShowState.RESUME", (eventSet, caller, isStickyCall) -> ((AudioGalleryToolPanel) caller).onAppResume());
        synchronyCalls.put("EditorShowState.SHUTDOWN", (eventSet, caller, isStickyCall) -> ((AudioGalleryToolPanel) caller).onAppStop());
    }

    private final static HashMap<String, Call> mainThreadCalls = new HashMap<>();

    private final static HashMap<String, Call> workerThreadCalls = new HashMap<>();

    /**
     * The init call only casts the caller and does nothing else. Even if the event set flags these
     * names, no handler here is replayed at start.
     */
    private static Call initCall = (eventSet, caller, isStickyCall) -> {
        final AudioGalleryToolPanel object = (AudioGalleryToolPanel) caller;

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
