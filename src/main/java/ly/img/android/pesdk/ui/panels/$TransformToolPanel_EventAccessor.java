/*
 * Connects two transform-settings events to a TransformToolPanel as main-thread handlers: an
 * aspect change calls onAspectChanged and a horizontal flip calls updateUi. The synchrony and
 * worker maps stay empty. initCall replays each reaction through ThreadUtils.runOnMainThread when
 * hasInitCall reports its event.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $TransformToolPanel_EventAccessor implements EventAccessorInterface {

    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();

    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();

    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

    private static Call initCall;

    static {
        mainThreadCalls.put("TransformSettings.ASPECT", (eventSet, target, isInit) -> {
            TransformToolPanel object = (TransformToolPanel) target;
            object.onAspectChanged();
        });
        mainThreadCalls.put("TransformSettings.HORIZONTAL_FLIP", (eventSet, target, isInit) -> {
            TransformToolPanel object = (TransformToolPanel) target;
            object.updateUi();
        });
    }

    static {
        // Each event has its own check, so when both are reported the panel gets two separate
        // posts, with updateUi requested first and onAspectChanged second.
        initCall = (eventSet, target, isInit) -> {
            TransformToolPanel object = (TransformToolPanel) target;
            if(eventSet.hasInitCall("TransformSettings.HORIZONTAL_FLIP")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    public void run() {
                        object.updateUi();
                    }
                });
            }

            if(eventSet.hasInitCall("TransformSettings.ASPECT")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    public void run() {
                        object.onAspectChanged();
                    }
                });
            }
        };
    }

    /**
     * Empty, because this panel has no handlers that run without a thread switch.
     */
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    /**
     * Also empty, because no worker-thread handler is registered.
     */
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }

    public Call getInitCall() {
        return initCall;
    }
};
