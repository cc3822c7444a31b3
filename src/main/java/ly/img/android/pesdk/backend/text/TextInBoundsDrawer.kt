package ly.img.android.pesdk.backend.text

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.InputFilter
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import kotlin.math.ceil

/**
 * Lays out a text in a box of a given width (in units where the text size is [BASE_TEXT_SIZE]),
 * breaking lines as needed, aligned by the paint's text align.
 *
 * The UI thread changes the drawer; [pushStateToWorker] hands a copy of its state to
 * [workerSafe], which worker threads measure and draw from.
 */
class TextInBoundsDrawer {
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = BASE_TEXT_SIZE }

    var text: String = ""
        private set

    /** Box width; 0 or less means as wide as the widest line. */
    private var width = 0

    private var layout: StaticLayout? = null

    @Volatile
    var workerSafe: WorkerSafe = WorkerSafe("", paint, 0)
        private set

    /** Height of a line, read without taking the lock (for the UI thread). */
    val unsafeLineHeight: Float
        get() = paint.getFontMetrics(null)

    val lineHeight: Float
        @Synchronized get() = unsafeLineHeight

    /** Sets the text and, if given, copies [paint]; with [fitSize] the box takes the text's width. */
    @Synchronized
    @JvmOverloads
    fun setText(text: String, fitSize: Boolean, paint: TextPaint? = null) {
        this.text = text
        if (paint != null && paint !== this.paint) this.paint.set(paint)
        invalidate(fitSize)
    }

    /** Drops the layout, e.g. after the paint changed; with [fitSize] the box takes the text's width. */
    @Synchronized
    fun invalidate(fitSize: Boolean) {
        layout = null
        if (fitSize) width = 0
    }

    @Synchronized
    fun setWidth(width: Int) {
        this.width = width.coerceAtLeast(1)
        layout = null
    }

    /** Sets the box to the width of the text, at most [maxWidth], and returns that width. */
    @Synchronized
    fun resetBoundsToFitSize(maxWidth: Int): Int {
        width = desiredWidth(text, paint).coerceIn(1, maxWidth.coerceAtLeast(1))
        layout = null
        return width
    }

    /** Sets [rect] to the box: from 0, 0, the box width by the height of the text's lines. */
    @Synchronized
    fun getRealBounds(rect: MultiRect): MultiRect {
        val layout = layout ?: createLayout(text, TextPaint(paint).apply { textAlign = Paint.Align.LEFT }, width, paint.textAlign)
            .also { layout = it }
        rect.set(0f, 0f, layout.width.toFloat(), layout.height.toFloat())
        return rect
    }

    @Synchronized
    fun pushStateToWorker() {
        workerSafe = WorkerSafe(text, paint, width)
    }

    /** A copy of the drawer's state, for measuring and drawing off the UI thread. */
    class WorkerSafe internal constructor(val text: String, paint: TextPaint, private val width: Int) {
        private val alignment = paint.textAlign

        /** The paint the text is drawn with; its color and style may be changed before [draw]. */
        val paint = TextPaint(paint).apply { textAlign = Paint.Align.LEFT }

        private val layout by lazy { createLayout(text, this.paint, width, alignment) }
        private val layoutWithoutEmoji by lazy {
            if (textContainsEmoji(text)) createLayout(transparentEmoji(text), this.paint, width, alignment) else layout
        }

        /** Lays the text out now, so that later calls don't. */
        fun update(): WorkerSafe = apply { layout.height }

        fun getRealBounds(rect: MultiRect): MultiRect {
            rect.set(0f, 0f, layout.width.toFloat(), layout.height.toFloat())
            return rect
        }

        /** The box with a margin of a fifth of the line height around it. */
        fun obtainRealRectWithBounds(): MultiRect {
            val margin = paint.getFontMetrics(null) / 5
            return getRealBounds(MultiRect.obtain()).apply { set(left - margin, top - margin, right + margin, bottom + margin) }
        }

        /** Draws the text at 0, 0; without [withEmoji] emoji are left out (but keep their room). */
        fun draw(canvas: Canvas, withEmoji: Boolean) {
            (if (withEmoji) layout else layoutWithoutEmoji).draw(canvas)
        }
    }

    companion object {
        const val BASE_TEXT_SIZE = 1000f

        @JvmStatic
        fun textContainsEmoji(text: CharSequence): Boolean = text.codePoints().anyMatch { isEmoji(it) }

        /** An input filter that drops emoji from what is typed or pasted. */
        @JvmStatic
        fun getEditTextFilterEmoji(): InputFilter = InputFilter { source, start, end, _, _, _ ->
            val part = source.subSequence(start, end)
            if (!textContainsEmoji(part)) null
            else StringBuilder().apply { part.codePoints().filter { !isEmoji(it) }.forEach { appendCodePoint(it) } }
        }

        private fun isEmoji(codePoint: Int): Boolean = when (codePoint) {
            in 0x1F000..0x1FAFF, in 0x2600..0x27BF, in 0x2300..0x23FF, in 0x2B00..0x2BFF, in 0xE0020..0xE007F,
            0xFE0F, 0x200D, 0x20E3, 0x3030, 0x303D, 0x3297, 0x3299 -> true
            else -> false
        }

        private fun transparentEmoji(text: String): CharSequence = SpannableString(text).apply {
            var index = 0
            while (index < text.length) {
                val codePoint = text.codePointAt(index)
                val next = index + Character.charCount(codePoint)
                if (isEmoji(codePoint)) setSpan(ForegroundColorSpan(Color.TRANSPARENT), index, next, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                index = next
            }
        }

        private fun desiredWidth(text: CharSequence, paint: TextPaint): Int = ceil(Layout.getDesiredWidth(text, paint)).toInt().coerceAtLeast(1)

        /** Lays the text out in [width] (or its own width) with [paint] (left aligned), each line placed by [align]. */
        private fun createLayout(text: CharSequence, paint: TextPaint, width: Int, align: Paint.Align): StaticLayout {
            val alignment = when (align) {
                Paint.Align.CENTER -> Layout.Alignment.ALIGN_CENTER
                Paint.Align.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
                else -> Layout.Alignment.ALIGN_NORMAL
            }
            val boxWidth = if (width > 0) width else desiredWidth(text, paint)
            return StaticLayout.Builder.obtain(text, 0, text.length, paint, boxWidth)
                .setAlignment(alignment)
                .setIncludePad(false)
                .build()
        }
    }
}
