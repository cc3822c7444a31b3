package ly.img.android.pesdk.ui.layer;

import android.graphics.Canvas;
import android.graphics.Matrix;

import ly.img.android.PESDK;

/**
 * A part of a UI element that can be touched. It sits at a point of the element's world (image
 * space) and is drawn and hit tested at that point's screen position.
 */
public abstract class TouchableUIElement {

    private final int id;
    private float worldX;
    private float worldY;
    protected float screenX;
    protected float screenY;
    protected final float uiDensity = PESDK.getAppResource().getDisplayMetrics().density;
    private final float[] point = new float[2];

    protected TouchableUIElement(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public float getWorldX() {
        return worldX;
    }

    public float getWorldY() {
        return worldY;
    }

    /** Places the element at world point (x, y); [worldToScreen] may be null for identity. */
    public void setWorldPosition(float x, float y, Matrix worldToScreen) {
        worldX = x;
        worldY = y;
        point[0] = x;
        point[1] = y;
        if (worldToScreen != null) worldToScreen.mapPoints(point);
        screenX = point[0];
        screenY = point[1];
    }

    /** The touch radius in screen pixels. */
    protected float getTouchRadius() {
        return 24 * uiDensity;
    }

    /** Distance from the screen point to this element, in screen pixels. */
    public float distanceTo(float[] screenPoint) {
        return (float) Math.hypot(screenPoint[0] - screenX, screenPoint[1] - screenY);
    }

    public boolean isTouched(float[] screenPoint) {
        return distanceTo(screenPoint) <= getTouchRadius();
    }

    public abstract void draw(Canvas canvas);
}
