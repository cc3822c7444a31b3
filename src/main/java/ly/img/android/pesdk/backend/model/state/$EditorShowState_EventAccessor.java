/*
 * Wires EditorShowState to events from TransformSettings, LoadState and its own CHANGE_SIZE,
 * spread over three thread maps, and replays the matching handlers once at initialization. A
 * rotation or horizontal flip re-reads the rotation on the main thread. A size change or new
 * source info rebuilds the image rect through the worker map. A transform revert schedules a crop
 * invalidation through setTimeOut instead of calling it at once. The init call keeps the same
 * thread for each handler as its map.
 */
package ly.img.android.pesdk.backend.model.state;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $EditorShowState_EventAccessor implements EventAccessorInterface {

  private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
  private static final HashMap<String, Call> mainThreadCalls = new HashMap<>();
  private static final HashMap<String, Call> workerThreadCalls = new HashMap<>();
  /**
   * invalidateCrop is a shared TimeOutCallback, so the revert event and the init replay schedule
   * the same callback object with setTimeOut.
   */
  private static Call initCall;  private static final EventSetInterface.TimeOutCallback invalidateCrop = (ec, instance) ->
      ((EditorShowState) instance).invalidateCrop();

  static {{
    synchronyCalls.put("TransformSettings.STATE_REVERTED", (ec, self, payload) ->
        ec.setTimeOut(30, (EditorShowState) self, $EditorShowState_EventAccessor.invalidateCrop));

    mainThreadCalls.put("TransformSettings.HORIZONTAL_FLIP", (ec, self, payload) ->
        ((EditorShowState) self).onImageRotationChanged(ec.getStateModel(TransformSettings.class)));
    mainThreadCalls.put("TransformSettings.ROTATION", (ec, self, payload) ->
        ((EditorShowState) self).onImageRotationChanged(ec.getStateModel(TransformSettings.class)));

    workerThreadCalls.put("EditorShowState.CHANGE_SIZE", (ec, self, payload) ->
        ((EditorShowState) self).invalidateImageRect(ec.getStateModel(LoadState.class)));
    workerThreadCalls.put("LoadState.SOURCE_INFO", (ec, self, payload) ->
        ((EditorShowState) self).invalidateImageRect(ec.getStateModel(LoadState.class)));

    $EditorShowState_EventAccessor.initCall = (caller, self, payload) -> {
      EditorShowState object = (EditorShowState) self;
      {
        // Joined with ||, so if both ROTATION and HORIZONTAL_FLIP are flagged,
        // onImageRotationChanged still runs once.
        if (caller.hasInitCall("TransformSettings.ROTATION")
            || caller.hasInitCall("TransformSettings.HORIZONTAL_FLIP")) {
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
              object.onImageRotationChanged(caller.getStateModel(TransformSettings.class));
            }
          });
        }

        if (caller.hasInitCall("EditorShowState.CHANGE_SIZE")
            || caller.hasInitCall("LoadState.SOURCE_INFO")) {
          // From the UI thread it goes to the worker, as on the event path.
          ThreadUtils.SequencedThreadRunnable rebuild = new ThreadUtils.SequencedThreadRunnable("callWorkerEventsFromMainThread") {
            @Override
            public void run() {
              object.invalidateImageRect(caller.getStateModel(LoadState.class));
            }
          };
          // Off the UI thread the runnable's run() is called directly, so invalidateImageRect
          // executes synchronously on the current thread.
          if (ThreadUtils.thisIsUiThread()) rebuild.invoke();
          else rebuild.run();
        }
        if (caller.hasInitCall("TransformSettings.STATE_REVERTED")) {
          // Uses the same delay of 30 and the same callback as the STATE_REVERTED entry in the
          // synchrony map.
          caller.setTimeOut(30, object, $EditorShowState_EventAccessor.invalidateCrop);
        }
      }
    };

  }}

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
