/*
 * Routes named state events to handlers on a SpriteDurationToolPanel, sorted into three tables by
 * where they run: synchronously with the event, on the main thread, or on a worker thread. The six
 * timing and video-list events do not call the panel directly. Instead, they schedule
 * onSettingsChangedEvents through a timeout on the event set. Play start and stop appear in two
 * tables, so each triggers both a direct play-state call and a main-thread menu refresh. The init
 * call replays these handlers once for a panel, depending on which events the caller reports
 * through hasInitCall.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration.panels;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $SpriteDurationToolPanel_EventAccessor implements EventAccessorInterface {
    private final static HashMap<String, Call> synchronyCalls = new HashMap<>();
    private final static HashMap<String, Call> mainThreadCalls;
    private final static HashMap<String, Call> workerThreadCalls;

    private static Call initCall;
    /**
     * A single shared callback, reused by all six timing entries, so each schedules the same panel
     * method on its target.
     */
    private final static EventSetInterface.TimeOutCallback onSettingsChangedEvents = (eventSetInterface, target) -> ((SpriteDurationToolPanel) target).onSettingsChangedEvents();

    static {
        synchronyCalls.put("SpriteLayer.END_TIME", (eventSetInterface, target, isCancelled) -> {
            SpriteDurationToolPanel targetElement = (SpriteDurationToolPanel) target;
            // Cancelled events return before anything is scheduled, so onSettingsChangedEvents is
            // not queued for them.
            if (isCancelled) {
                return;
            }
            // The first argument, 100, is the delay handed to setTimeOut before
            // onSettingsChangedEvents runs on this panel.
            eventSetInterface.setTimeOut(100, targetElement, onSettingsChangedEvents);
        });
        synchronyCalls.put("SpriteLayer.START_TIME", (eventSetInterface, target, isCancelled) -> {
            SpriteDurationToolPanel targetElement = (SpriteDurationToolPanel) target;
            if (isCancelled) {
                return;
            }
            eventSetInterface.setTimeOut(100, targetElement, onSettingsChangedEvents);
        });
        synchronyCalls.put("TrimSettings.END_TIME", (eventSetInterface, target, isCancelled) -> {
            SpriteDurationToolPanel targetElement = (SpriteDurationToolPanel) target;
            if (isCancelled) {
                return;
            }
            eventSetInterface.setTimeOut(100, targetElement, onSettingsChangedEvents);
        });
        synchronyCalls.put("TrimSettings.START_TIME", (eventSetInterface, target, isCancelled) -> {
            SpriteDurationToolPanel targetElement = (SpriteDurationToolPanel) target;
            if (isCancelled) {
                return;
            }
            eventSetInterface.setTimeOut(100, targetElement, onSettingsChangedEvents);
        });
        synchronyCalls.put("VideoCompositionSettings.VIDEO_LIST_CHANGED", (eventSetInterface, target, isCancelled) -> {
            SpriteDurationToolPanel targetElement = (SpriteDurationToolPanel) target;
            if (isCancelled) {
                return;
            }
            eventSetInterface.setTimeOut(100, targetElement, onSettingsChangedEvents);
        });
        synchronyCalls.put("VideoCompositionSettings.VIDEO_START_TIME", (eventSetInterface, target, isCancelled) -> {
            SpriteDurationToolPanel targetElement = (SpriteDurationToolPanel) target;
            if (isCancelled) {
                return;
            }
            eventSetInterface.setTimeOut(100, targetElement, onSettingsChangedEvents);
        });
        // Unlike the timing entries above, the play-state entries ignore isCancelled and call the
        // panel immediately.
        synchronyCalls.put("VideoState.VIDEO_START", (eventSetInterface, target, isCancelled) -> ((SpriteDurationToolPanel) target).onPlayStateChanged());
        synchronyCalls.put("VideoState.VIDEO_STOP", (eventSetInterface, target, isCancelled) -> ((SpriteDurationToolPanel) target).onPlayStateChanged());
    }

    static {
        mainThreadCalls = new HashMap<>();
        // Every main-thread entry, including the two video play events, refreshes the menu from
        // the HistoryState model fetched from the event set at dispatch time.
        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (eventSetInterface, target, isCancelled) -> ((SpriteDurationToolPanel) target).onMenuChanged(eventSetInterface.getStateModel(HistoryState.class)));
        mainThreadCalls.put("HistoryState.REDO", (eventSetInterface, target, isCancelled) -> ((SpriteDurationToolPanel) target).onMenuChanged(eventSetInterface.getStateModel(HistoryState.class)));
        mainThreadCalls.put("HistoryState.UNDO", (eventSetInterface, target, isCancelled) -> ((SpriteDurationToolPanel) target).onMenuChanged(eventSetInterface.getStateModel(HistoryState.class)));
        mainThreadCalls.put("VideoState.VIDEO_START", (eventSetInterface, target, isCancelled) -> ((SpriteDurationToolPanel) target).onMenuChanged(eventSetInterface.getStateModel(HistoryState.class)));
        mainThreadCalls.put("VideoState.VIDEO_STOP", (eventSetInterface, target, isCancelled) -> ((SpriteDurationToolPanel) target).onMenuChanged(eventSetInterface.getStateModel(HistoryState.class)));
    }

    static {
        // No handler is registered for worker-thread dispatch, so this table stays empty.
        workerThreadCalls = new HashMap<>();
        initCall = (caller, target, isCancelled) -> {
            final SpriteDurationToolPanel object = (SpriteDurationToolPanel) target;

            // The play-state handler runs directly on the calling thread, matching its place in
            // the synchronous table.
            if (caller.hasInitCall("VideoState.VIDEO_START") || caller.hasInitCall("VideoState.VIDEO_STOP")) {
                object.onPlayStateChanged();
            }
            if (caller.hasInitCall("HistoryState.UNDO") || caller.hasInitCall("HistoryState.REDO") || caller.hasInitCall("HistoryState.HISTORY_CREATED") || caller.hasInitCall("VideoState.VIDEO_START") || caller.hasInitCall("VideoState.VIDEO_STOP")) {
                // The menu refresh is posted to the main thread, as its table entries are. The
                // state model is read only when the runnable executes, not when it is posted.
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        object.onMenuChanged(caller.getStateModel(HistoryState.class));
                    }
                });
            }
        };
    }

    /**
     * These getters return the static maps themselves, so every accessor instance hands out the
     * same shared tables.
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
