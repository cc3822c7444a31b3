/*
 * Routes named editor events to an AudioSourceMixPlayer through lookup tables of call handlers.
 * The pause, resume and shutdown states of the editor, plus the trim mute-state change, each map
 * to one player method. These handlers all sit in the synchronous table, and the main-thread and
 * worker-thread tables stay empty. Every handler casts the source to AudioSourceMixPlayer, so any
 * other source type fails with a ClassCastException.
 */
package ly.img.android.pesdk.backend.decoder.sound;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

public class $AudioSourceMixPlayer_EventAccessor implements EventAccessorInterface {
    /**
     * Keyed by event name in the form "Owner.EVENT" and filled once in the static block; the
     * getters hand out these shared maps.
     */
    private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<>();
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<>();
    private static Call initCall;

    static {
        synchronyCalls.put("EditorShowState.PAUSE", (setInterface, source, args) -> ((AudioSourceMixPlayer) source).onAppPause());
        synchronyCalls.put("EditorShowState.RESUME", (setInterface, source, args) -> ((AudioSourceMixPlayer) source).onAppResume());
        synchronyCalls.put("EditorShowState.SHUTDOWN", (setInterface, source, args) -> ((AudioSourceMixPlayer) source).onAppStop());
        synchronyCalls.put("TrimSettings.MUTE_STATE", (setInterface, source, args) -> ((AudioSourceMixPlayer) source).onMuteChange());

        // Casts the source but calls nothing on it, so initialisation has no effect on the player.
        initCall = (eventSetInterface, source, args) -> {
            AudioSourceMixPlayer mixPlayer = (AudioSourceMixPlayer) source;
        };
    }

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
