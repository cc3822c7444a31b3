package ly.img.android.pesdk.ui.layer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.PESDK;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.utils.TransformedVector;

/**
 * The frame around a selected sprite: a rotated box given in world (image) space, drawn on the
 * screen through the world transformation, with a handle on each corner.
 */
public class BoundingBoxUIElement {

    public static final int ELEMENT_EDGE_TOP_LEFT = 1;
    public static final int ELEMENT_EDGE_TOP_RIGHT = 2;
    public static final int ELEMENT_EDGE_BOTTOM_LEFT = 3;
    public static final int ELEMENT_EDGE_BOTTOM_RIGHT = 4;

    private static final float[][] CORNERS = {{-0.5f, -0.5f}, {0.5f, -0.5f}, {-0.5f, 0.5f}, {0.5f, 0.5f}};

    private Transformation worldTransformation;
    private float x;
    private float y;
    private float width;
    private float height;
    private float rotation;

    protected final float uiDensity = PESDK.getAppResource().getDisplayMetrics().density;
    protected final List<TouchableUIElement> elements = new ArrayList<>();
    protected final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path boxPath = new Path();
    private final float[] point = new float[2];

    public BoundingBoxUIElement() {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(uiDensity);
        linePaint.setColor(Color.WHITE);
        elements.add(new EdgeUIElement(ELEMENT_EDGE_TOP_LEFT));
        elements.add(new EdgeUIElement(ELEMENT_EDGE_TOP_RIGHT));
        elements.add(new EdgeUIElement(ELEMENT_EDGE_BOTTOM_LEFT));
        elements.add(new EdgeUIElement(ELEMENT_EDGE_BOTTOM_RIGHT));
    }

    public Transformation getWorldTransformation() {
        return worldTransformation;
    }

    /** The transformation from world (image) space to the screen. */
    public void setWorldTransformation(Transformation worldTransformation) {
        this.worldTransformation = worldTransformation;
    }

    /** The box centre in world space. */
    public void setPos(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getRotation() {
        return rotation;
    }

    /** The rotation in degrees, clockwise. */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** Maps a point of the box (relative to its centre, unrotated) into world space. */
    protected float[] localToWorld(float localX, float localY) {
        double radians = Math.toRadians(rotation);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        point[0] = x + localX * cos - localY * sin;
        point[1] = y + localX * sin + localY * cos;
        return point;
    }

    /** Places an element at a point of the box given relative to its centre. */
    protected void placeElement(TouchableUIElement element, float localX, float localY) {
        float[] world = localToWorld(localX, localY);
        element.setWorldPosition(world[0], world[1], worldTransformation);
    }

    /** Places every element for the current box; subclasses add their own. */
    protected void updateElements() {
        for (TouchableUIElement element : elements) {
            int id = element.getId();
            if (id >= ELEMENT_EDGE_TOP_LEFT && id <= ELEMENT_EDGE_BOTTOM_RIGHT) {
                float[] corner = CORNERS[id - ELEMENT_EDGE_TOP_LEFT];
                placeElement(element, corner[0] * width, corner[1] * height);
            }
        }
    }

    public void draw(Canvas canvas) {
        updateElements();
        boxPath.reset();
        int[] order = {0, 1, 3, 2};
        for (int i = 0; i < order.length; i++) {
            float[] corner = CORNERS[order[i]];
            float[] screen = localToWorld(corner[0] * width, corner[1] * height);
            if (worldTransformation != null) worldTransformation.mapPoints(screen);
            if (i == 0) boxPath.moveTo(screen[0], screen[1]);
            else boxPath.lineTo(screen[0], screen[1]);
        }
        boxPath.close();
        canvas.drawPath(boxPath, linePaint);
        for (TouchableUIElement element : elements) {
            element.draw(canvas);
        }
    }

    /** The element nearest to the screen point among those it touches, or null. */
    public TouchableUIElement getTouchedElement(float[] screenPoint) {
        updateElements();
        TouchableUIElement nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        for (TouchableUIElement element : elements) {
            float distance = element.distanceTo(screenPoint);
            if (element.isTouched(screenPoint) && distance < nearestDistance) {
                nearest = element;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /** A vector from this element's world space (source) to the screen (destination); recycle it. */
    public TransformedVector obtainLocalToWorldTransformedVector() {
        return UIElementGeometry.obtainWorldToScreenVector(worldTransformation);
    }
}
