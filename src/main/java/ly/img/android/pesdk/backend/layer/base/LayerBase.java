package ly.img.android.pesdk.backend.layer.base;

import android.graphics.Canvas;

import ly.img.android.PESDK;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable;
import ly.img.android.pesdk.utils.TransformedMotionEvent;

/**
 * Base of all layers: holds the state handler, registers the layer for its events and keeps the
 * edit (enabled) and UI attachment state.
 */
public abstract class LayerBase implements LayerI, StateHandlerBindable {

    private StateHandler stateHandler;
    private final EditorShowState showState;
    private final float uiDensity;

    private volatile boolean willDrawUi = false;
    private volatile boolean isEnabled = false;
    private volatile boolean isAttachedToUI = false;
    protected int stageWidth = 0;
    protected int stageHeight = 0;

    public LayerBase(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
        this.showState = stateHandler.getStateModel(EditorShowState.class);
        this.uiDensity = PESDK.getAppResource().getDisplayMetrics().density;
        // Not registered here: its init call would reach subclass fields before they are set.
    }

    @Override
    public StateHandler getStateHandler() {
        return stateHandler;
    }

    @Override
    public void setStateHandler(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    public EditorShowState getShowState() {
        return showState;
    }

    /** Screen pixels per density independent pixel. */
    public float getUiDensity() {
        return uiDensity;
    }

    @Override
    public boolean getWillDrawUi() {
        return willDrawUi;
    }

    public void setWillDrawUi(boolean willDrawUi) {
        this.willDrawUi = willDrawUi;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    public boolean isAttachedToUI() {
        return isAttachedToUI;
    }

    /** Asks the preview to draw the layer UIs again. */
    public void postInvalidateUi() {
        showState.triggerUiOverlayRedraw();
    }

    @Override
    public void onSizeChanged(int width, int height) {
        stageWidth = width;
        stageHeight = height;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean doRespondOnClick(TransformedMotionEvent event) {
        return false;
    }

    @Override
    public void onMotionEvent(TransformedMotionEvent event) {
    }

    /** Draws nothing; layers with a UI draw it here. */
    @Override
    public void onDrawUI(Canvas canvas) {
    }

    @Override
    public void onActivated() {
        isEnabled = true;
        if (willDrawUi) postInvalidateUi();
    }

    @Override
    public void onDeactivated() {
        isEnabled = false;
        if (willDrawUi) postInvalidateUi();
    }

    @Override
    public void onAttachedToUI(StateHandler stateHandler) {
        isAttachedToUI = true;
    }

    @Override
    public void onDetached() {
        onDetachedFromUI(stateHandler);
    }

    @Override
    public void onDetachedFromUI(StateHandler stateHandler) {
        isAttachedToUI = false;
    }
}
