/*
 * Hands the LoadState to TransformSettings.onImageRectChanged on the main thread whenever
 * LoadState.SOURCE_INFO fires, and replays it once at initialization if that event is flagged. The
 * maps are static and shared by all TransformSettings instances, and the target comes in as self.
 */
package ly.img.android.pesdk.backend.model.state;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $TransformSettings_EventAccessor implements EventAccessorInterface {

  private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
  private static final HashMap<String, Call> mainThreadCalls = new HashMap<>();
  private static final HashMap<String, Call> workerThreadCalls = new HashMap<>();
  private static Call initCall;

  static {{
    // Only the main-thread map is filled; the payload is ignored and LoadState is fetched from ec
    // when the handler runs.
    mainThreadCalls.put("LoadState.SOURCE_INFO", (ec, self, payload) ->
        ((TransformSettings) self).onImageRectChanged(ec.getStateModel(LoadState.class)));

    $TransformSettings_EventAccessor.initCall = (caller, self, payload) -> {
      TransformSettings object = (TransformSettings) self;

      {
        if (caller.hasInitCall("LoadState.SOURCE_INFO")) {
          // runOnMainThread keeps the init replay on the same thread as the mapped handler.
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
              object.onImageRectChanged(caller.getStateModel(LoadState.class));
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
