/*
 * Routes named editor events to a MenuToolPanel. Each string key, such as "HistoryState.UNDO",
 * maps to a Call that casts the caller to MenuToolPanel and invokes the matching panel method. All
 * handlers sit in the main-thread map, and the synchrony and worker-thread maps stay empty. The
 * init call replays the same handlers for whichever events the event set reports through
 * hasInitCall, and posts each of them to the main thread itself. Quick-option visibility is never
 * changed directly: it is handed to setTimeOut with a shared static callback.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $MenuToolPanel_EventAccessor implements EventAccessorInterface {
    /**
     * Reads the UiStateMenu model from the event set when the callback runs, not when it was
     * scheduled. The caller must be a MenuToolPanel, or the cast throws ClassCastException.
     */
    private static final EventSetInterface.TimeOutCallback changeQuickOptionVisibility = (eventSet, caller) -> ((MenuToolPanel) caller).changeQuickOptionVisibility(eventSet.getStateModel(UiStateMenu.class));

    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    /**
     * Seven of the ten entries added below converge on onMenuChanged, so any history, video, mute
     * or background-removal change refreshes the menu the same way.
     */
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    static {

        mainThreadCalls.put("BackgroundRemovalSettings.REMOVE_BACKGROUND", (Call) (eventSet, caller, indexUpdate) -> ((MenuToolPanel) caller).onMenuChanged());

        mainThreadCalls.put("BackgroundRemovalState.IS_SUPPORTED", (Call) (eventSet, caller, indexUpdate) -> ((MenuToolPanel) caller).onBackgroundRemovalAvailable());

        mainThreadCalls.put("BackgroundRemovalState.IS_UNSUPPORTED", (Call) (eventSet, caller, indexUpdate) -> ((MenuToolPanel) caller).onBackgroundRemovalUnavailable());

        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (Call) (eventSet, caller, indexUpdate) -> ((MenuToolPanel) caller).onMenuChanged());

        mainThreadCalls.put("HistoryState.REDO", (Call) (eventSet, caller, indexUpdate) -> ((MenuToolPanel) caller).onMenuChanged());

        mainThreadCalls.put("HistoryState.UNDO", (Call) (eventSet, caller, indexUpdate) -> ((MenuToolPanel) caller).onMenuChanged());

        mainThreadCalls.put("TrimSettings.MUTE_STATE", (Call) (eventSet, caller, indexUpdate) -> ((MenuToolPanel) caller).onMenuChanged());

        mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (Call) (eventSet, caller, indexUpdate) -> {
            MenuToolPanel cc = ((MenuToolPanel) caller);
            // An index-only update of the tool stack is ignored, so quick options are rescheduled
            // only when indexUpdate is false.
            if (indexUpdate) return;
            eventSet.setTimeOut(30, cc, changeQuickOptionVisibility);
        });

        mainThreadCalls.put("VideoState.VIDEO_START", (Call) (eventSet, caller, indexUpdate) -> ((MenuToolPanel) caller).onMenuChanged());

        mainThreadCalls.put("VideoState.VIDEO_STOP", (Call) (eventSet, caller, indexUpdate) -> ((MenuToolPanel) caller).onMenuChanged());

    }

    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

    /**
     * For each handler, checks whether any event that leads to it has an init call, and if so
     * posts that handler to the main thread. The seven onMenuChanged events share one condition,
     * so onMenuChanged is posted at most once here even if several of them are present.
     */
    private static Call initCall = (Call) (eventSet, caller, indexUpdate) -> {
        final MenuToolPanel cc = ((MenuToolPanel) caller);
        if (eventSet.hasInitCall("BackgroundRemovalState.IS_SUPPORTED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    cc.onBackgroundRemovalAvailable();
                }
            });
        }
        if (eventSet.hasInitCall("BackgroundRemovalState.IS_UNSUPPORTED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    cc.onBackgroundRemovalUnavailable();
                }
            });
        }
        // Unlike the live handler, this path has no indexUpdate check, so the timeout is scheduled
        // whenever the event has an init call.
        if (eventSet.hasInitCall("UiStateMenu.TOOL_STACK_CHANGED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    eventSet.setTimeOut(30, cc, changeQuickOptionVisibility);
                }
            });
        }
        if (eventSet.hasInitCall("HistoryState.UNDO") || eventSet.hasInitCall("HistoryState.REDO") || eventSet.hasInitCall("HistoryState.HISTORY_CREATED") || eventSet.hasInitCall("TrimSettings.MUTE_STATE") || eventSet.hasInitCall("VideoState.VIDEO_START") || eventSet.hasInitCall("VideoState.VIDEO_STOP") || eventSet.hasInitCall("BackgroundRemovalSettings.REMOVE_BACKGROUND")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    cc.onMenuChanged();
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
