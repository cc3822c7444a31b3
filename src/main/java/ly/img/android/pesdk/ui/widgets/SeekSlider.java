package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import kotlin.jvm.functions.Function1;

/**
 * A horizontal slider for a value between {@link #getMin()} and {@link #getMax()}. The filled part
 * of the track runs from the neutral start point to the value; while the user drags, a tooltip
 * shows the value. Values set by code (also by animators of "min", "max" and "value") are not
 * reported to the listener; only the user's drags are.
 */
public class SeekSlider extends View {

    /** The user's changes of the value. */
    public interface OnSeekBarChangeListener {
        void onOnSeekBarValueChange(SeekSlider seekSlider, float value);

        /** The user lifted the thumb at {@code value}. */
        void onOnSeekBarThumbLeaved(SeekSlider seekSlider, float value);
    }

    /** How close to the snap value (as part of the range) a drag snaps onto it. */
    private static final float SNAP_DISTANCE = 0.03f;

    private final float density = getResources().getDisplayMetrics().density;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float min = 0f;
    private float max = 1f;
    private float value = 0f;
    private int steps = 0;
    @Nullable
    private Float snapValue = null;
    @Nullable
    private Float neutralStartPoint = null;
    @Nullable
    private Function1<? super Float, String> toolTipLabelMaker = null;
    @Nullable
    private OnSeekBarChangeListener listener = null;
    @Nullable
    private ImgLyTooltip tooltip = null;

    public SeekSlider(Context context) {
        this(context, null);
    }

    public SeekSlider(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekSlider(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        trackPaint.setColor(Color.argb(77, 255, 255, 255));
        trackPaint.setStrokeWidth(2 * density);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStrokeWidth(2 * density);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setOnSeekBarChangeListener(@Nullable OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public float getMin() {
        return min;
    }

    public void setMin(float min) {
        this.min = min;
        invalidate();
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
        invalidate();
    }

    /** Sets the range at once, so it never passes through a range with min above max. */
    public void setAbsoluteMinMaxValue(float min, float max) {
        this.min = min;
        this.max = max;
        invalidate();
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    /** The number of steps the range is divided in; 0 or less for a continuous value. */
    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getSteps() {
        return steps;
    }

    /** The value a drag snaps onto when it comes close; null for none. */
    public void setSnapValue(@Nullable Float snapValue) {
        this.snapValue = snapValue;
    }

    @Nullable
    public Float getSnapValue() {
        return snapValue;
    }

    /** Where the filled part of the track starts; null starts it at the minimum. */
    public void setNeutralStartPoint(@Nullable Float neutralStartPoint) {
        this.neutralStartPoint = neutralStartPoint;
        invalidate();
    }

    @Nullable
    public Float getNeutralStartPoint() {
        return neutralStartPoint;
    }

    /** Makes the tooltip's text from the value; null shows the value as a number. */
    public void setToolTipLabelMaker(@Nullable Function1<? super Float, String> toolTipLabelMaker) {
        this.toolTipLabelMaker = toolTipLabelMaker;
    }

    @Nullable
    public Function1<? super Float, String> getToolTipLabelMaker() {
        return toolTipLabelMaker;
    }

    /** The value as part of the range, from 0 at the minimum to 1 at the maximum. */
    public float getPercentageProgress() {
        return max == min ? 0f : (value - min) / (max - min);
    }

    public void setPercentageProgress(float progress) {
        setValue(min + progress * (max - min));
    }

    private float trackStart() {
        return getPaddingLeft() + thumbRadius();
    }

    private float trackWidth() {
        return Math.max(1f, getWidth() - getPaddingRight() - thumbRadius() - trackStart());
    }

    private float thumbRadius() {
        return 8 * density;
    }

    private float valueToX(float v) {
        float progress = max == min ? 0f : (v - min) / (max - min);
        return trackStart() + Math.max(0f, Math.min(1f, progress)) * trackWidth();
    }

    /** The value under {@code x}, rounded to the steps and snapped onto the snap value. */
    private float xToValue(float x) {
        float progress = Math.max(0f, Math.min(1f, (x - trackStart()) / trackWidth()));
        if (steps > 0) {
            progress = Math.round(progress * steps) / (float) steps;
        }
        float newValue = min + progress * (max - min);
        if (snapValue != null && Math.abs(newValue - snapValue) <= SNAP_DISTANCE * Math.abs(max - min)) {
            newValue = snapValue;
        }
        return newValue;
    }

    private String label(float v) {
        if (toolTipLabelMaker != null) {
            return toolTipLabelMaker.invoke(v);
        }
        // Ranges of about one unit read as percent, larger ones as they are.
        return String.valueOf(Math.round(Math.abs(max - min) <= 2f ? v * 100 : v));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(trackStart(), centerY, trackStart() + trackWidth(), centerY, trackPaint);
        float startX = valueToX(neutralStartPoint != null ? neutralStartPoint : min);
        float valueX = valueToX(value);
        canvas.drawLine(startX, centerY, valueX, centerY, fillPaint);
        canvas.drawCircle(valueX, centerY, thumbRadius(), thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (tooltip != null) tooltip.remove();
                tooltip = ImgLyTooltip.showIn(this, "");
                // fall through: a touch moves the thumb to the finger at once
            case MotionEvent.ACTION_MOVE:
                float newValue = xToValue(event.getX());
                if (newValue != value) {
                    setValue(newValue);
                    if (listener != null) listener.onOnSeekBarValueChange(this, newValue);
                }
                if (tooltip != null) {
                    tooltip.setText(label(value));
                    tooltip.updatePos(valueToX(value), -thumbRadius());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tooltip != null) {
                    tooltip.remove();
                    tooltip = null;
                }
                if (listener != null) listener.onOnSeekBarThumbLeaved(this, value);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (tooltip != null) {
            tooltip.remove();
            tooltip = null;
        }
    }
}
