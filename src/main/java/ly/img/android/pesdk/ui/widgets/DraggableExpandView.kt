package ly.img.android.pesdk.ui.widgets

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * An area (e.g. a sticker grid) that opens to the height its layout gives it and closes down to
 * nothing. The user can drag it down by its top edge; let go below half its height, it closes.
 */
open class DraggableExpandView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val handleHeight = 32 * resources.displayMetrics.density
    private var openHeight = -1
    private var animator: ValueAnimator? = null
    private var dragStartY = 0f
    private var dragStartHeight = 0
    private var isDragging = false

    var isOpen = true
        private set

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The first height the layout gives is the open height.
        if (openHeight < 0 && h > 0) openHeight = h
    }

    fun open() {
        isOpen = true
        animateHeightTo(openHeight)
    }

    fun close() {
        isOpen = false
        animateHeightTo(0)
    }

    private fun animateHeightTo(target: Int) {
        animator?.cancel()
        if (target < 0) return
        animator = ValueAnimator.ofInt(height, target).apply {
            duration = ANIMATION_DURATION
            addUpdateListener { setAreaHeight(it.animatedValue as Int) }
            start()
        }
    }

    private fun setAreaHeight(newHeight: Int) {
        layoutParams = layoutParams.also { it.height = newHeight }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isDragging = false
                dragStartY = ev.rawY
                dragStartHeight = height
            }
            MotionEvent.ACTION_MOVE ->
                // A drag starting at the top edge moves the area, one further down belongs to the children.
                if (isOpen && ev.y - (ev.rawY - dragStartY) < handleHeight && abs(ev.rawY - dragStartY) > touchSlop) {
                    isDragging = true
                }
        }
        return isDragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> return isOpen && event.y < handleHeight
            MotionEvent.ACTION_MOVE -> {
                animator?.cancel()
                isDragging = true
                setAreaHeight((dragStartHeight - (event.rawY - dragStartY)).toInt().coerceIn(0, openHeight.coerceAtLeast(0)))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (isDragging) {
                isDragging = false
                if (height < openHeight / 2) close() else open()
            }
        }
        return true
    }

    companion object {
        private const val ANIMATION_DURATION = 300L
    }
}
