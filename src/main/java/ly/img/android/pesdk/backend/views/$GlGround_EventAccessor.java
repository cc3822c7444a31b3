package ly.img.android.pesdk.backend.views;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

/**
 * Asks GlGround for a new frame whenever the preview or the layer list became dirty; the request
 * only queues a frame, so it runs on the posting thread.
 */
public class $GlGround_EventAccessor implements EventAccessorInterface {

  private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
  private static final HashMap<String, Call> mainThreadCalls = new HashMap<>();
  private static final HashMap<String, Call> workerThreadCalls = new HashMap<>();
  private static Call initCall;

  static {{
    synchronyCalls.put("EditorShowState.PREVIEW_DIRTY", (ec, self, payload) -> ((GlGround) self).render());
    synchronyCalls.put("LayerListSettings.PREVIEW_DIRTY", (ec, self, payload) -> ((GlGround) self).render());

    // A frame is requested once if either event was raised before registration.
    $GlGround_EventAccessor.initCall = (ec, self, payload) -> {
      if (ec.hasInitCall("EditorShowState.PREVIEW_DIRTY") || ec.hasInitCall("LayerListSettings.PREVIEW_DIRTY")) {
        ((GlGround) self).render();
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
