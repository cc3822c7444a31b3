/*
 * Maps each event name to a lambda that casts the registered object to ImgLyUITextureView and
 * calls it. The getters return the static maps themselves, so every instance shares them.
 */
package ly.img.android.pesdk.backend.views.abstracts;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

/**
 * Routes the editor shutdown to ImgLyUITextureView; it runs on the posting thread.
 */
public class $ImgLyUITextureView_EventAccessor implements EventAccessorInterface {

  private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
  /**
   * Left empty, so no event of this view is dispatched on the main thread or on a worker thread.
   */
  private static final HashMap<String, Call> mainThreadCalls = new HashMap<>();
  private static final HashMap<String, Call> workerThreadCalls = new HashMap<>();
  private static Call initCall;

  static {{
    // The lambda ignores ec and payload and only uses self.
    synchronyCalls.put("EditorShowState.SHUTDOWN", (ec, self, payload) ->
        ((ImgLyUITextureView) self).onShutdown());

    // A view registered after the shutdown stops at once.
    $ImgLyUITextureView_EventAccessor.initCall = (ec, self, payload) -> {
      if (ec.hasInitCall("EditorShowState.SHUTDOWN")) {
        ((ImgLyUITextureView) self).onShutdown();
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
