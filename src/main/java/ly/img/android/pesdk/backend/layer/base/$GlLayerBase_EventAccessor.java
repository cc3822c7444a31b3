/*
 * Routes the EditorShowState.TRANSFORMATION event to GlLayerBase.onWorldTransformationChanged on
 * the main thread. It also replays that handler once at initialization when the event is flagged
 * for the caller. The maps are static, so every GlLayerBase instance shares them, and the target
 * arrives as the self argument.
 */
package ly.img.android.pesdk.backend.layer.base;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $GlLayerBase_EventAccessor implements EventAccessorInterface {

  private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
  private static final HashMap<String, Call> mainThreadCalls = new HashMap<>();
  private static final HashMap<String, Call> workerThreadCalls = new HashMap<>();
  private static Call initCall;

  static {{
    // Registered only in the main-thread map; the payload is ignored and the current
    // EditorShowState is fetched from the caller instead.
    mainThreadCalls.put("EditorShowState.TRANSFORMATION", (ec, self, payload) ->
        ((GlLayerBase) self).onWorldTransformationChanged(ec.getStateModel(EditorShowState.class)));

    $GlLayerBase_EventAccessor.initCall = (caller, self, payload) -> {
      GlLayerBase object = (GlLayerBase) self;

      {
        if (caller.hasInitCall("EditorShowState.TRANSFORMATION")) {
          // Wrapped in runOnMainThread so the initial replay runs on the same thread as the mapped
          // handler.
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
              object.onWorldTransformationChanged(caller.getStateModel(EditorShowState.class));
            }
          });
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
