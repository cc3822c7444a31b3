/*
 * Connects AudioOverlayOptionsToolPanel to history, mute, video playback, tool-stack and
 * overlay-selection events. Six event names in the main-thread map all call onMenuChanged with the
 * HistoryState model. The tool-stack event drives the visibility update with UiStateMenu, and
 * overlay selection is handled in the worker map. The init call posts onMenuChanged once to the
 * main thread when any of those six names is flagged. It replays neither the visibility handler
 * nor the overlay handler.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("all")
public class $AudioOverlayOptionsToolPanel_EventAccessor implements EventAccessorInterface {
    private final static HashMap<String, Call> synchronyCalls = new HashMap<>();
    private final static HashMap<String, Call> mainThreadCalls = new HashMap<>();

    static {
        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (eventSet, caller, isStickyCall) -> ((AudioOverlayOptionsToolPanel) caller).onMenuChanged(eventSet.getStateModel(HistoryState.class)));
        mainThreadCalls.put("HistoryState.REDO", (eventSet, caller, isStickyCall) -> ((AudioOverlayOptionsToolPanel) caller).onMenuChanged(eventSet.getStateModel(HistoryState.class)));
        mainThreadCalls.put("HistoryState.UNDO", (eventSet, caller, isStickyCall) -> ((AudioOverlayOptionsToolPanel) caller).onMenuChanged(eventSet.getStateModel(HistoryState.class)));
        // Mute changes and video start/stop also go to onMenuChanged, which receives the
        // HistoryState model whatever the event name.
        mainThreadCalls.put("TrimSettings.MUTE_STATE", (eventSet, caller, isStickyCall) -> ((AudioOverlayOptionsToolPanel) caller).onMenuChanged(eventSet.getStateModel(HistoryState.class)));
        mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (eventSet, caller, isStickyCall) -> {
            // Sticky deliveries return early, so the visibility update reacts only to tool-stack
            // changes that arrive live.
            if (isStickyCall) return;
            ((AudioOverlayOptionsToolPanel) caller).onUpdateVisibility$pesdk_mobile_ui_audio_composition_release(eventSet.getStateModel(UiStateMenu.class));
        });
        mainThreadCalls.put("VideoState.VIDEO_START", (eventSet, caller, isStickyCall) -> ((AudioOverlayOptionsToolPanel) caller).onMenuChanged(eventSet.getStateModel(HistoryState.class)));
        mainThreadCalls.put("VideoState.VIDEO_STOP", (eventSet, caller, isStickyCall) -> ((AudioOverlayOptionsToolPanel) caller).onMenuChanged(eventSet.getStateModel(HistoryState.class)));
    }

    private final static HashMap<String, Call> workerThreadCalls = new HashMap<>();

    static {
        // Overlay selection is the only entry in the worker map. It reads no state model and calls
        // the panel method with no arguments.
        workerThreadCalls.put("AudioOverlaySettings.AUDIO_OVERLAY_SELECTED", (eventSet, caller, isStickyCall) -> ((AudioOverlayOptionsToolPanel) caller).onOverlayAudioChange$pesdk_mobile_ui_audio_composition_release());
    }

    private static Call initCall = (eventSet, caller, isStickyCall) -> {
        final AudioOverlayOptionsToolPanel object = (AudioOverlayOptionsToolPanel) caller;
        // The six names are OR-ed, so one flagged name or all six produce a single posted
        // onMenuChanged call.
        if (eventSet.hasInitCall("HistoryState.UNDO") ||
                eventSet.hasInitCall("HistoryState.REDO") ||
                eventSet.hasInitCall("HistoryState.HISTORY_CREATED") ||
                eventSet.hasInitCall("TrimSettings.MUTE_STATE") ||
                eventSet.hasInitCall("VideoState.VIDEO_START") ||
                eventSet.hasInitCall("VideoState.VIDEO_STOP")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.onMenuChanged(eventSet.getStateModel(HistoryState.class));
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
