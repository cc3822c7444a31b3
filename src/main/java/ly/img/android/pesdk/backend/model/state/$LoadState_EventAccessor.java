/*
 * Makes LoadState load source info whenever the editor reports readiness or the load source
 * changes, and once at initialization if either event is flagged. Both entries sit in the
 * synchrony map and call the same handler with the EditorShowState.
 */
package ly.img.android.pesdk.backend.model.state;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

public class $LoadState_EventAccessor implements EventAccessorInterface {

  private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
  private static final HashMap<String, Call> mainThreadCalls = new HashMap<>();
  private static final HashMap<String, Call> workerThreadCalls = new HashMap<>();
  private static Call initCall;

  static {{
    synchronyCalls.put("EditorShowState.IS_READY", (ec, self, payload) ->
        ((LoadState) self).loadSourceInfo(ec.getStateModel(EditorShowState.class)));

    // Distinct key, same handler: a source change and readiness both end in loadSourceInfo with
    // the EditorShowState, not with LoadSettings.
    synchronyCalls.put("LoadSettings.SOURCE", (ec, self, payload) ->
        ((LoadState) self).loadSourceInfo(ec.getStateModel(EditorShowState.class)));

    $LoadState_EventAccessor.initCall = (ec, self, payload) -> {
      LoadState object = (LoadState) self;

      // With both events flagged, the || yields one loadSourceInfo call, not two.
      if (ec.hasInitCall("EditorShowState.IS_READY") || ec.hasInitCall("LoadSettings.SOURCE")) {
        object.loadSourceInfo(ec.getStateModel(EditorShowState.class));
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
