/*
 * Passes the EditorShowState to LayerListSettings.setImageRect on the main thread whenever
 * EditorShowState.IMAGE_RECT fires, and replays that once at initialization if the event is
 * flagged. Only the main-thread map has an entry.
 */
package ly.img.android.pesdk.backend.model.state;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $LayerListSettings_EventAccessor implements EventAccessorInterface {

  private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
  private static final HashMap<String, Call> mainThreadCalls = new HashMap<>();
  private static final HashMap<String, Call> workerThreadCalls = new HashMap<>();
  private static Call initCall;

  static {{
    // The image rect is not taken from the payload; setImageRect receives the whole
    // EditorShowState fetched from ec.
    mainThreadCalls.put("EditorShowState.IMAGE_RECT", (ec, self, payload) ->
        ((LayerListSettings) self).setImageRect(ec.getStateModel(EditorShowState.class)));

    $LayerListSettings_EventAccessor.initCall = (caller, self, payload) -> {
      LayerListSettings object = (LayerListSettings) self;

      {
        if (caller.hasInitCall("EditorShowState.IMAGE_RECT")) {
          // The state model is fetched inside run(), so it is read on the main thread when the
          // runnable executes rather than when it is posted.
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
              object.setImageRect(caller.getStateModel(EditorShowState.class));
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
