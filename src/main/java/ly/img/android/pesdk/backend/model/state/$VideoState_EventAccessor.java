/*
 * Keeps VideoState in step with export start, source changes and trim or source-info changes, all
 * through the synchrony map, and replays the matching handlers at initialization. Five keys,
 * LoadState.SOURCE_INFO and four TrimSettings times, share the handler onVideoTrimLengthChanges.
 * None of the handlers take arguments, so the payload and state models go unread.
 */
package ly.img.android.pesdk.backend.model.state;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

public class $VideoState_EventAccessor implements EventAccessorInterface {

  private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
  private static final HashMap<String, Call> mainThreadCalls = new HashMap<>();
  private static final HashMap<String, Call> workerThreadCalls = new HashMap<>();
  private static Call initCall;

  static {{
    synchronyCalls.put("EditorSaveState.EXPORT_START", (ec, self, payload) ->
        ((VideoState) self).onStartExport());

    synchronyCalls.put("LoadSettings.SOURCE", (ec, self, payload) ->
        ((VideoState) self).onSourceChanged());

    // Source info is grouped with the trim keys, so new source info also triggers the trim length
    // handler.
    synchronyCalls.put("LoadState.SOURCE_INFO", (ec, self, payload) ->
        ((VideoState) self).onVideoTrimLengthChanges());

    synchronyCalls.put("TrimSettings.END_TIME", (ec, self, payload) ->
        ((VideoState) self).onVideoTrimLengthChanges());

    synchronyCalls.put("TrimSettings.MAX_TIME", (ec, self, payload) ->
        ((VideoState) self).onVideoTrimLengthChanges());

    synchronyCalls.put("TrimSettings.MIN_TIME", (ec, self, payload) ->
        ((VideoState) self).onVideoTrimLengthChanges());

    synchronyCalls.put("TrimSettings.START_TIME", (ec, self, payload) ->
        ((VideoState) self).onVideoTrimLengthChanges());

    $VideoState_EventAccessor.initCall = (ec, self, payload) -> {
      VideoState object = (VideoState) self;

      // The init call runs its checks in a fixed order: source change, then trim length, then
      // export start, all on the calling thread.
      if (ec.hasInitCall("LoadSettings.SOURCE")) {
        object.onSourceChanged();
      }

      // The checks are joined with ||, so if START_TIME and END_TIME are both flagged,
      // onVideoTrimLengthChanges still runs just once.
      if (ec.hasInitCall("TrimSettings.START_TIME")
          || ec.hasInitCall("TrimSettings.END_TIME")
          || ec.hasInitCall("TrimSettings.MIN_TIME")
          || ec.hasInitCall("TrimSettings.MAX_TIME")
          || ec.hasInitCall("LoadState.SOURCE_INFO")) {
        object.onVideoTrimLengthChanges();
      }

      if (ec.hasInitCall("EditorSaveState.EXPORT_START")) {
        object.onStartExport();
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
