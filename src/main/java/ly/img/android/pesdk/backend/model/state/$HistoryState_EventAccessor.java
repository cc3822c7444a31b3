/*
 * Forwards LoadSettings.SOURCE to HistoryState.onSourceInfoChanged on the main thread, and replays
 * it once at initialization if that event is flagged for the caller. The synchrony and worker maps
 * are left empty.
 */
package ly.img.android.pesdk.backend.model.state;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $HistoryState_EventAccessor implements EventAccessorInterface {

  private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
  private static final HashMap<String, Call> mainThreadCalls = new HashMap<>();
  private static final HashMap<String, Call> workerThreadCalls = new HashMap<>();
  private static Call initCall;

  static {{
    // onSourceInfoChanged takes no argument, so neither the payload nor any state model is read
    // here.
    mainThreadCalls.put("LoadSettings.SOURCE", (ec, self, payload) ->
        ((HistoryState) self).onSourceInfoChanged());

    $HistoryState_EventAccessor.initCall = (ec, self, payload) -> {
      HistoryState object = (HistoryState) self;

      {
        if (ec.hasInitCall("LoadSettings.SOURCE")) {
          // Posted with runOnMainThread to match the main-thread map entry, instead of running on
          // whichever thread calls the init hook.
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
              object.onSourceInfoChanged();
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
