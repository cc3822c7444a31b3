package ly.img.android.pesdk.ui.layer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import ly.img.android.PESDK;

/**
 * A bounding box with a thumb beyond its top left corner that scales the background (padding)
 * around the content; the box lines can be set to contrast with the background color.
 */
public class ScaleBackgroundBoundingBoxUIElement extends BoundingBoxUIElement {

    public static final int ELEMENT_ADJUST_BACKGROUND = 20;

    private final Drawable thumbDrawable;
    private final BackgroundThumb backgroundThumb = new BackgroundThumb();
    private boolean enableBackgroundAdjustThumbs = false;
    private float relativeBackgroundSize = 0f;

    public ScaleBackgroundBoundingBoxUIElement(int thumbDrawableRes) {
        super();
        thumbDrawable = PESDK.getAppResource().getDrawable(thumbDrawableRes, null);
    }

    /** Shows the background thumb, which is only touchable while shown. */
    public void setEnableBackgroundAdjustThumbs(boolean enable) {
        if (enable != enableBackgroundAdjustThumbs) {
            enableBackgroundAdjustThumbs = enable;
            if (enable) elements.add(backgroundThumb);
            else elements.remove(backgroundThumb);
        }
    }

    /** The background margin relative to the content radius (half the larger side). */
    public void setRelativeBackgroundSize(float relativeSize) {
        relativeBackgroundSize = relativeSize;
    }

    /** Draws the lines black on a light [color] and white on a dark one. */
    public void makeContrastTo(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        linePaint.setColor(luminance > 0.5 ? Color.BLACK : Color.WHITE);
    }

    public void resetContrast() {
        linePaint.setColor(Color.WHITE);
    }

    @Override
    protected void updateElements() {
        super.updateElements();
        float radius = Math.max(getWidth(), getHeight()) / 2f;
        float margin = relativeBackgroundSize * radius;
        placeElement(backgroundThumb, -getWidth() / 2f - margin, -getHeight() / 2f - margin);
    }

    private class BackgroundThumb extends TouchableUIElement {
        BackgroundThumb() {
            super(ELEMENT_ADJUST_BACKGROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            if (thumbDrawable == null) return;
            int half = Math.round(12 * uiDensity);
            int x = Math.round(screenX);
            int y = Math.round(screenY);
            thumbDrawable.setBounds(x - half, y - half, x + half, y + half);
            thumbDrawable.draw(canvas);
        }
    }
}
