package ly.img.android.pesdk.ui.layer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** A round handle on an edge or corner of a bounding box. */
public class EdgeUIElement extends TouchableUIElement {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EdgeUIElement(int id) {
        super(id);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(uiDensity);
        strokePaint.setColor(0x66000000);
    }

    /** Sets the fill color; the outline stays a soft shadow. */
    public void setColor(int color) {
        fillPaint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        float radius = 6 * uiDensity;
        canvas.drawCircle(screenX, screenY, radius, fillPaint);
        canvas.drawCircle(screenX, screenY, radius, strokePaint);
    }
}
