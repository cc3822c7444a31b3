package ly.img.android.pesdk.backend.layer.base;

import android.graphics.Canvas;
import android.graphics.Rect;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.utils.TransformedMotionEvent;

/**
 * A layer of the editor: drawn into the image by the renderer and, while the preview shows it,
 * given touches and a canvas for its UI.
 */
public interface LayerI {

    /** The stage (preview) size in pixels. */
    void onSizeChanged(int width, int height);

    /** The image rect: the source image size at the origin. */
    void setImageRect(Rect rect);

    /** True if the layer belongs to the cropped image and is hidden while the crop is edited. */
    boolean isRelativeToCrop();

    /** True if a tap may select this layer. */
    boolean isSelectable();

    /** True if the tap [event] hits this layer. */
    boolean doRespondOnClick(TransformedMotionEvent event);

    void onMotionEvent(TransformedMotionEvent event);

    /** Draws the layer's UI over the preview; only called if {@link #getWillDrawUi()}. */
    void onDrawUI(Canvas canvas);

    boolean getWillDrawUi();

    /** True while the layer is the one being edited. */
    boolean isEnabled();

    void onActivated();

    void onDeactivated();

    void onAttachedToUI(StateHandler stateHandler);

    void onDetachedFromUI(StateHandler stateHandler);

    /** Detaches the layer from the UI of the state handler it was made with. */
    void onDetached();
}
