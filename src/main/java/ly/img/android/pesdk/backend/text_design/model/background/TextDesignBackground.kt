package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.text_design.model.SizeValue

/** What a text design draws behind its rows. */
interface TextDesignBackground {
    /**
     * Draws the background over [size] in [color]. [relativeInsets] (fractions of the width) frame
     * the area of the rows; [pseudoRandom] is seeded the same for every draw of one layout.
     */
    fun render(canvas: Canvas, size: SizeValue, relativeInsets: MultiRect, color: Int, pseudoRandom: PseudoRandom)
}
