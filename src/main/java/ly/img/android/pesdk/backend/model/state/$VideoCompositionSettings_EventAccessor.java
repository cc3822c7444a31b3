/*
 * Informs VideoCompositionSettings when the load source changes (synchronously) and when source
 * info is available (on the main thread), then replays both once at initialization for the events
 * flagged. The two handlers take no arguments, so neither the payload nor any state model is read.
 */
package ly.img.android.pesdk.backend.model.state;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $VideoCompositionSettings_EventAccessor implements EventAccessorInterface {

  private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
  private static final HashMap<String, Call> mainThreadCalls = new HashMap<>();
  private static final HashMap<String, Call> workerThreadCalls = new HashMap<>();
  private static Call initCall;

  static {{
    synchronyCalls.put("LoadSettings.SOURCE", (ec, self, payload) ->
        ((VideoCompositionSettings) self).onSourceChanged());

    mainThreadCalls.put("LoadState.SOURCE_INFO", (ec, self, payload) ->
        ((VideoCompositionSettings) self).onSourceInfoAvailable());

    $VideoCompositionSettings_EventAccessor.initCall = (caller, self, payload) -> {
      VideoCompositionSettings object = (VideoCompositionSettings) self;

      {
        if (caller.hasInitCall("LoadSettings.SOURCE")) {
          // Runs directly on the caller's thread like its synchrony entry, before the SOURCE_INFO
          // replay is posted.
          object.onSourceChanged();
        }

        if (caller.hasInitCall("LoadState.SOURCE_INFO")) {
          // Posted through runOnMainThread to match the main-thread map entry; it is the only
          // handler here that changes thread.
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
              object.onSourceInfoAvailable();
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
