/*
 * Maps editor event names to handlers for EditorActivity, where each entry is a lambda that casts
 * the target and calls one activity method. The maps are static, filled once in the static block
 * and shared by every accessor instance. Only the main-thread map gets entries, so the synchrony
 * and worker maps stay empty. The init call replays the two load-state handlers for which the
 * event set has an init call.
 */
package ly.img.android.pesdk.ui.activity;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;

/**
 * Routes the menu's clicks, the source events and the background export to EditorActivity. Every
 * handler touches views, so all of them run on the main thread.
 */
public class $EditorActivity_EventAccessor implements EventAccessorInterface {
    /**
     * The getters hand out these maps themselves, not copies, so a change made through any getter
     * reaches every instance.
     */
    private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<>();
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<>();
    private static final Call initCall;

    static {
        // Each handler casts the target to EditorActivity, so a target of any other type throws
        // ClassCastException when the event fires; eventSet and isInit are not read here.
        mainThreadCalls.put("UiStateMenu.ACCEPT_CLICKED", (eventSet, target, isInit) -> ((EditorActivity) target).onAcceptClicked());
        mainThreadCalls.put("UiStateMenu.CANCEL_CLICKED", (eventSet, target, isInit) -> ((EditorActivity) target).onCancelClicked());
        mainThreadCalls.put("UiStateMenu.CLOSE_CLICKED", (eventSet, target, isInit) -> ((EditorActivity) target).onCloseClicked());
        mainThreadCalls.put("UiStateMenu.SAVE_CLICKED", (eventSet, target, isInit) -> ((EditorActivity) target).onSaveClicked());
        mainThreadCalls.put("UiStateMenu.ENTER_GROUND", (eventSet, target, isInit) ->
            ((EditorActivity) target).onEnterMainMenu(eventSet.getStateModel(LayerListSettings.class)));
        // A tool closed with cancel opens the next tool that the editor forces.
        mainThreadCalls.put("UiStateMenu.CANCEL_AND_LEAVE", (eventSet, target, isInit) -> ((EditorActivity) target).openForceTool());
        // onSourceInfoReady runs before openForceTool, so the activity has handled the source info
        // by the time a forced tool opens.
        mainThreadCalls.put("LoadState.SOURCE_INFO", (eventSet, target, isInit) -> {
            EditorActivity activity = (EditorActivity) target;
            activity.onSourceInfoReady();
            activity.openForceTool();
        });
        mainThreadCalls.put("LoadState.SOURCE_IS_BROKEN", (eventSet, target, isInit) -> ((EditorActivity) target).showLoadingErrorDialogIfNecessary());
        mainThreadCalls.put("EditorSaveState.EXPORT_START_IN_BACKGROUND", (eventSet, target, isInit) -> ((EditorActivity) target).onExportRenderingStarts());

        // A source that was examined before the activity registered is handled on registration.
        initCall = (eventSet, target, isInit) -> {
            for (String event : new String[]{"LoadState.SOURCE_INFO", "LoadState.SOURCE_IS_BROKEN"}) {
                // The lookup can't return null because both names are put above; SOURCE_INFO is
                // checked first, and each handler is called with isInit true.
                if (eventSet.hasInitCall(event)) mainThreadCalls.get(event).onNext(eventSet, target, true);
            }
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
