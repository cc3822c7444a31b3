/*
 * Routes EditorShowState.TRANSFORMATION to UILayer.onTransformationUpdated through the synchrony
 * map, and replays it once during initialization if that event is flagged for the caller. Only the
 * synchrony map holds an entry; the other two stay empty.
 */
package ly.img.android.pesdk.backend.layer.base;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;

public class $UILayer_EventAccessor implements EventAccessorInterface {

  private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
  private static final HashMap<String, Call> mainThreadCalls = new HashMap<>();
  private static final HashMap<String, Call> workerThreadCalls = new HashMap<>();
  private static Call initCall;

  static {{
    // The payload is not read; the handler pulls the EditorShowState from ec.
    synchronyCalls.put("EditorShowState.TRANSFORMATION", (ec, self, payload) ->
        ((UILayer) self).onTransformationUpdated(ec.getStateModel(EditorShowState.class)));

    $UILayer_EventAccessor.initCall = (ec, self, payload) -> {
      UILayer object = (UILayer) self;

      {
        if (ec.hasInitCall("EditorShowState.TRANSFORMATION")) {
          // Called directly with no thread hop, matching the synchrony map entry, unlike the
          // main-thread replays in the other layer accessor.
          object.onTransformationUpdated(ec.getStateModel(EditorShowState.class));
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
