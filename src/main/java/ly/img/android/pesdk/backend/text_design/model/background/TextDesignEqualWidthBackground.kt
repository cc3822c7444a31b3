/*
 * Draws up to four optional images as strips along the top, left, right and bottom edges of a text
 * design's area, all tinted with one colour. The render method first turns the relative insets
 * into pixel sizes. For each image that is present, it sets a shared pooled rect to the full area
 * and pulls one edge inward so the strip covers the chosen fraction of that inset. Images are
 * drawn centred in their strips in top, left, right, bottom order, so where strips overlap at the
 * corners the later one paints over the earlier. All pooled rects are returned at the end.
 */
package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas
import android.graphics.Paint
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.model.SizeValue
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import ly.img.android.pesdk.kotlin_extension.drawImage
import ly.img.android.pesdk.kotlin_extension.setTintColorFilter
import kotlin.LazyThreadSafetyMode

/**
 * Background that draws optional images along the top, left, right and bottom insets,
 * each filling the given fraction of its inset.
 */
class TextDesignEqualWidthBackground(
        val topImage: ImageSource? = null,
        val leftImage: ImageSource? = null,
        val rightImage: ImageSource? = null,
        val bottomImage: ImageSource? = null,
        val topImageFillRate: Float = 1f,
        val leftImageFillRate: Float = 1f,
        val rightImageFillRate: Float = 1f,
        val bottomImageFillRate: Float = 1f) : TextDesignBackground {

    /**
     * Preset backgrounds. Where both sides are set, they use the same drawable and fill rate, and
     * any side left null is simply not drawn.
     */
    companion object {
        val backgrounds = arrayOf(
                TextDesignEqualWidthBackground(
                        topImage = ImageSource.create(R.drawable
                                .imgly_xib_image_text_design_equal_width_background1_1),
                        topImageFillRate = 0.8f,
                        leftImage = ImageSource.create(R.drawable
                                .imgly_xib_image_text_design_equal_width_background1_2),
                        leftImageFillRate = 0.6f,
                        rightImage = ImageSource.create(R.drawable
                                .imgly_xib_image_text_design_equal_width_background1_2),
                        rightImageFillRate = 0.6f,
                        bottomImage = ImageSource.create(R.drawable
                                .imgly_xib_image_text_design_equal_width_background1_3),
                        bottomImageFillRate = 0.8f
                ),
                TextDesignEqualWidthBackground(
                        leftImage = ImageSource.create(R.drawable
                                .imgly_xib_image_text_design_equal_width_background2_1),
                        leftImageFillRate = 0.6f,
                        rightImage = ImageSource.create(R.drawable
                                .imgly_xib_image_text_design_equal_width_background2_1),
                        rightImageFillRate = 0.6f,
                        bottomImage = ImageSource.create(R.drawable
                                .imgly_xib_image_text_design_equal_width_background2_2),
                        bottomImageFillRate = 0.6f
                ),
                TextDesignEqualWidthBackground(
                        topImage = ImageSource.create(R.drawable
                                .imgly_xib_image_text_design_equal_width_background3_1),
                        topImageFillRate = 0.6f,
                        bottomImage = ImageSource.create(R.drawable
                                .imgly_xib_image_text_design_equal_width_background3_2),
                        bottomImageFillRate = 0.6f
                ),
                TextDesignEqualWidthBackground(
                        topImage = ImageSource.create(R.drawable
                                .imgly_xib_image_text_design_equal_width_background4_1),
                        topImageFillRate = 0.1f,
                        leftImage = ImageSource.create(R.drawable
                                .imgly_xib_image_text_design_equal_width_background4_3),
                        leftImageFillRate = 0.6f,
                        rightImage = ImageSource.create(R.drawable
                                .imgly_xib_image_text_design_equal_width_background4_3),
                        rightImageFillRate = 0.6f,
                        bottomImage = ImageSource.create(R.drawable
                                .imgly_xib_image_text_design_equal_width_background4_2),
                        bottomImageFillRate = 0.6f
                )
        )
    }

    /**
     * Created on the first render without synchronization and shared by every render call of this
     * instance. Its colour filter is replaced at the start of each call.
     */
    private val paint by lazy(LazyThreadSafetyMode.NONE) {
        Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
        }
    }

    /**
     * size is the full drawing area in pixels. relativeInsets holds each edge's inset as a value
     * that is scaled by the width below.
     */
    override fun render(canvas: Canvas, size: SizeValue, relativeInsets: MultiRect, color: Int, pseudoRandom: PseudoRandom) {
        // Copies the relative insets into a pooled rect and scales them by the width, so all four
        // insets share the width as their reference. For example, a top inset of 0.1 on an area
        // 200 px wide becomes 20 px.
        val insets = MultiRect.obtain(relativeInsets).scaleSize(size.width)
        val r = MultiRect.obtain(
                0f,
                0f,
                size.width,
                size.height
        )

        // The same tint is applied to every strip.
        paint.setTintColorFilter(color)

        // One pooled rect is reused for all strips. Each block resets it with set(r) first, so an
        // edge moved for an earlier strip never carries over into the next one.
        val sourceRect = MultiRect.obtain()
        topImage?.apply {
            canvas.drawImage(
                    this,
                    sourceRect.also {
                        it.set(r)
                        // The strip runs down from the top edge. With a 20 px top inset and a fill
                        // rate of 0.8, it is 16 px tall and spans the full width.
                        it.bottom = r.top + insets.top * topImageFillRate
                    },
                    paint,
                    ImageDrawMode.CENTER
            )
        }
        leftImage?.apply {
            canvas.drawImage(
                    this,
                    sourceRect.also {
                        it.set(r)
                        // The left strip spans the full height, so it overlaps the top and bottom
                        // strips at the corners.
                        it.right = r.left + insets.left * leftImageFillRate
                    },
                    paint,
                    ImageDrawMode.CENTER
            )
        }
        rightImage?.apply {
            canvas.drawImage(
                    this,
                    sourceRect.also {
                        it.set(r)
                        // Measured inward from the right edge, mirroring the left strip.
                        it.left = r.right - insets.right * rightImageFillRate
                    },
                    paint,
                    ImageDrawMode.CENTER
            )
        }
        bottomImage?.apply {
            canvas.drawImage(
                    this,
                    sourceRect.also {
                        it.set(r)
                        // Measured upward from the bottom edge. It is drawn last, so it covers the
                        // side strips where they meet at the bottom corners.
                        it.top = r.bottom - insets.bottom * bottomImageFillRate
                    },
                    paint,
                    ImageDrawMode.CENTER
            )
        }
        // Returns all pooled rects after drawing. None may be used after this, because the
        // pool can hand it out again.
        insets.recycle()
        sourceRect.recycle()
        r.recycle()
    }
}
