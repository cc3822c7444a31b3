package ly.img.android.pesdk.ui.model.state;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;

/**
 * Opens the tool of the layer that gets selected, or the main menu when none is. It runs at once,
 * so a layer selected while a tool closes (a new text) opens its tool before the menu returns to
 * the ground.
 */
public class $UiStateMenu_EventAccessor implements EventAccessorInterface {
    private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<>();
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<>();
    private static final Call initCall = (eventSet, target, isInit) -> { };

    static {
        synchronyCalls.put("LayerListSettings.SELECTED_LAYER", (eventSet, target, isInit) ->
            ((UiStateMenu) target).onLayerListSettingsChanged(eventSet.getStateModel(LayerListSettings.class)));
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
