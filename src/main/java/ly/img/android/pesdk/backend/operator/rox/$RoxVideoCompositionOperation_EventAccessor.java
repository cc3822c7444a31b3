/*
 * Wires video-composition events to RoxVideoCompositionOperation. Synchrony calls react to export
 * start and done, seeking, playback start and stop, source changes and frame requests, mostly by
 * calling onAudioStateShouldChange. Worker-thread calls handle editor resume and video-list
 * reordering, and they schedule a delayed export-done step through eventSet.setTimeOut. The shared
 * TimeOutCallback is built first in the static block so the worker entry can reference it. No
 * lambda here reads hasSkipInitCall.
 */
package ly.img.android.pesdk.backend.operator.rox;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

/**
 * <p><b>Generated Event Accessor class.</b></p>
 * Maps event names to the calls on the bound operation.
 */
public class $RoxVideoCompositionOperation_EventAccessor implements EventAccessorInterface {

    /**
     * Built once and reused for every scheduled export-done timeout; it receives the target passed
     * to setTimeOut and calls onVideoExportDone on it.
     */
    private final static EventSetInterface.TimeOutCallback onVideoExportDone;

    private final static HashMap<String, Call> synchronyCalls;

    private final static HashMap<String, Call> mainThreadCalls;

    private final static HashMap<String, Call> workerThreadCalls;

    private static Call initCall;

    static {
        onVideoExportDone = (eventSet, target) -> {
            RoxVideoCompositionOperation boundTarget = (RoxVideoCompositionOperation)target;
            boundTarget.onVideoExportDone();
        };

        synchronyCalls = new HashMap<>();
        mainThreadCalls = new HashMap<>();
        workerThreadCalls = new HashMap<>();



        // EXPORT_DONE also has a worker-thread entry below. This synchronous one only updates
        // audio state, while onVideoExportDone runs later through the timeout.
        synchronyCalls.put("EditorSaveState.EXPORT_DONE", (eventSet, target, hasSkipInitCall) -> {
            RoxVideoCompositionOperation boundTarget = (RoxVideoCompositionOperation)target;
            boundTarget.onAudioStateShouldChange();
        });

        synchronyCalls.put("EditorSaveState.EXPORT_START", (eventSet, target, hasSkipInitCall) -> {
            RoxVideoCompositionOperation boundTarget = (RoxVideoCompositionOperation)target;
            // Audio state is updated before onVideoExportStarts is called; swapping the two lines
            // changes the order in which the operation sees them.
            boundTarget.onAudioStateShouldChange();
            boundTarget.onVideoExportStarts();
        });

        synchronyCalls.put("LoadSettings.SOURCE", (eventSet, target, hasSkipInitCall) -> {
            RoxVideoCompositionOperation boundTarget = (RoxVideoCompositionOperation)target;
            boundTarget.sourceChanged();
        });

        synchronyCalls.put("VideoState.REQUEST_NEXT_FRAME", (eventSet, target, hasSkipInitCall) -> {
            RoxVideoCompositionOperation boundTarget = (RoxVideoCompositionOperation)target;
            boundTarget.onVideoExportRequestNextFrame();
        });

        // Seek start and stop and video start and stop all map to the same argument-less
        // onAudioStateShouldChange call, so the operation cannot tell which of these events
        // triggered it.
        synchronyCalls.put("VideoState.SEEK_START", (eventSet, target, hasSkipInitCall) -> {
            RoxVideoCompositionOperation boundTarget = (RoxVideoCompositionOperation)target;
            boundTarget.onAudioStateShouldChange();
        });

        synchronyCalls.put("VideoState.SEEK_STOP", (eventSet, target, hasSkipInitCall) -> {
            RoxVideoCompositionOperation boundTarget = (RoxVideoCompositionOperation)target;
            boundTarget.onAudioStateShouldChange();
        });

        synchronyCalls.put("VideoState.VIDEO_START", (eventSet, target, hasSkipInitCall) -> {
            RoxVideoCompositionOperation boundTarget = (RoxVideoCompositionOperation)target;
            boundTarget.onAudioStateShouldChange();
        });

        synchronyCalls.put("VideoState.VIDEO_STOP", (eventSet, target, hasSkipInitCall) -> {
            RoxVideoCompositionOperation boundTarget = (RoxVideoCompositionOperation)target;
            boundTarget.onAudioStateShouldChange();
        });

        workerThreadCalls.put("EditorSaveState.EXPORT_DONE", (eventSet, target, hasSkipInitCall) -> {
            // Does not call onVideoExportDone directly. It hands the target and the shared
            // callback to eventSet.setTimeOut with the argument 1000, and the callback makes the
            // call when the timeout fires.
            eventSet.setTimeOut(1000, (RoxVideoCompositionOperation)target, onVideoExportDone);
        });

        workerThreadCalls.put("EditorShowState.RESUME", (eventSet, target, hasSkipInitCall) -> {
            RoxVideoCompositionOperation boundTarget = (RoxVideoCompositionOperation)target;
            boundTarget.onResumeEditor();
        });

        workerThreadCalls.put("VideoCompositionSettings.VIDEO_LIST_CHANGED", (eventSet, target, hasSkipInitCall) -> {
            RoxVideoCompositionOperation boundTarget = (RoxVideoCompositionOperation)target;
            boundTarget.onVideoReorder();
        });

        // Replays sourceChanged at init only if the event set has an init call for
        // "LoadSettings.SOURCE"; the other events have no init-time action.
        initCall = (eventSet, target, hasSkipInitCall) -> {
            RoxVideoCompositionOperation boundTarget = (RoxVideoCompositionOperation)target;
            if (eventSet.hasInitCall("LoadSettings.SOURCE")) {
                boundTarget.sourceChanged();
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

    /**
     * @return the callback to initialize states.
     */
    @Override
    public Call getInitCall() {
        return initCall;
    }
}
