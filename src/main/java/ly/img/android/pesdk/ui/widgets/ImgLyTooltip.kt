package ly.img.android.pesdk.ui.widgets

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ly.img.android.pesdk.ui.R

/**
 * A small label over a view, e.g. the value of a slider while it is dragged. It lies in the
 * view's root view, centered above a point given relative to the view.
 */
class ImgLyTooltip private constructor(private val anchor: View, text: String) {

    private val label = TextView(anchor.context).apply {
        val density = resources.displayMetrics.density
        val colors = context.obtainStyledAttributes(intArrayOf(R.attr.imgly_tooltip_background_color, R.attr.imgly_text_on_image_color))
        background = GradientDrawable().apply {
            setColor(colors.getColor(0, Color.argb(204, 0, 0, 0)))
            cornerRadius = 4 * density
        }
        setTextColor(colors.getColor(1, Color.WHITE))
        colors.recycle()
        gravity = Gravity.CENTER
        val padding = (6 * density).toInt()
        setPadding(padding, padding / 2, padding, padding / 2)
        this.text = text
    }
    private var posX = 0f
    private var posY = 0f

    var text: String
        get() = label.text.toString()
        set(value) {
            label.text = value
            place()
        }

    /** Shows the new text at the current position. */
    fun update(text: String) {
        this.text = text
    }

    /** Moves the tooltip so that its bottom center is at ([x], [y]) in the anchor's coordinates. */
    fun updatePos(x: Float, y: Float) {
        posX = x
        posY = y
        place()
    }

    fun remove() {
        (label.parent as? ViewGroup)?.removeView(label)
    }

    private fun place() {
        val root = label.parent as? View ?: return
        label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val anchorPos = IntArray(2).also { anchor.getLocationInWindow(it) }
        val rootPos = IntArray(2).also { root.getLocationInWindow(it) }
        label.translationX = anchorPos[0] - rootPos[0] + posX - label.measuredWidth / 2f
        label.translationY = anchorPos[1] - rootPos[1] + posY - label.measuredHeight
    }

    companion object {
        /** Shows a tooltip over [view], at its top left until it is moved by [updatePos]. */
        @JvmStatic
        fun showIn(view: View, text: String): ImgLyTooltip = ImgLyTooltip(view, text).also { tooltip ->
            (view.rootView as? ViewGroup)?.addView(
                tooltip.label,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            )
            tooltip.place()
        }
    }
}
