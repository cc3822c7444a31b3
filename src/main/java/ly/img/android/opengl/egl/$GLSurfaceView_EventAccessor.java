package ly.img.android.opengl.egl;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

/**
 * Pauses and resumes GLSurfaceView with the editor; both run on the posting thread.
 */
public class $GLSurfaceView_EventAccessor implements EventAccessorInterface {

  private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
  private static final HashMap<String, Call> mainThreadCalls = new HashMap<>();
  private static final HashMap<String, Call> workerThreadCalls = new HashMap<>();
  private static Call initCall;

  static {{
    synchronyCalls.put("EditorShowState.PAUSE", (ec, self, payload) -> ((GLSurfaceView) self).onPause());
    synchronyCalls.put("EditorShowState.RESUME", (ec, self, payload) -> ((GLSurfaceView) self).onResume());

    // No replay: a view registers while the editor is shown, so the last pause or resume does not
    // describe its state.
    $GLSurfaceView_EventAccessor.initCall = (ec, self, payload) -> {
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
