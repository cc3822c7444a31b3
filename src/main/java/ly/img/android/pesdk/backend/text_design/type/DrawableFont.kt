package ly.img.android.pesdk.backend.text_design.type

import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.FontAsset

/** A typeface with a paint to measure and draw text in it. */
class DrawableFont(val font: Typeface) {

    constructor(fontAsset: FontAsset) : this(fontAsset.typeface)

    val paint = TextPaint().apply {
        typeface = font
        isAntiAlias = true
    }

    /**
     * The bounds of the glyphs of [text] at [fontSize], relative to the text's origin on its
     * baseline (so the top is negative). The size stays set on [paint].
     */
    fun boundsOf(text: String, fontSize: Float): MultiRect {
        paint.textSize = fontSize
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        return MultiRect.obtain(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat())
    }
}
