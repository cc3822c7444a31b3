/*
 * Calls FrameSettings.onAspectInvalidate with the current TransformSettings and AssetConfig
 * whenever TransformSettings.ASPECT fires, through the synchrony map, and once at initialization
 * if that event is flagged.
 */
package ly.img.android.pesdk.backend.model.state;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

public class $FrameSettings_EventAccessor implements EventAccessorInterface {

  private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
  private static final HashMap<String, Call> mainThreadCalls = new HashMap<>();
  private static final HashMap<String, Call> workerThreadCalls = new HashMap<>();
  private static Call initCall;

  static {{
    // Both state models are looked up from ec at call time; the payload is not read.
    synchronyCalls.put("TransformSettings.ASPECT",
        (ec, self, payload) -> ((FrameSettings) self)
            .onAspectInvalidate(ec.getStateModel(TransformSettings.class),
                ec.getStateModel(AssetConfig.class)));

    $FrameSettings_EventAccessor.initCall = (ec, self, payload) -> {
      FrameSettings object = (FrameSettings) self;

      if (ec.hasInitCall("TransformSettings.ASPECT")) {
        // Runs directly on the calling thread, like the synchrony entry, with no main-thread hop.
        object.onAspectInvalidate(ec.getStateModel(TransformSettings.class),
            ec.getStateModel(AssetConfig.class));
      }
    };

  }}

  /**
   * Returns the static map itself, so its entries are shared by all FrameSettings instances.
   */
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
