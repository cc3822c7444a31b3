/*
 * Builds text-design layout data once at a fixed reference width, then draws it onto a canvas at
 * any destination width. createLayout must run first; otherwise drawToCanvas and calculateAspect
 * throw. Drawing renders the background in pixel units, then scales to reference units and draws
 * each row stacked vertically and sheared. In inverted mode the content is drawn white and then
 * cut out of a solid colour fill.
 */
package ly.img.android.pesdk.backend.text_design.renderer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

import kotlin.math.roundToInt

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.backend.text_design.model.SizeValue
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMasked

internal class TextDesignRenderer(private val stateHandler: StateHandler) {

    private var layoutData: TextDesignLayoutData? = null
    /**
     * Kept so the background gets a PseudoRandom with the same seed that was given to the layout.
     */
    private var seed: Long = 0

    val hasLayout: Boolean
        get() = layoutData != null

    /**
     * Binds the state handler and sets the seed before generating, so the generated layout depends
     * on this seed.
     */
    fun createLayout(layout: TextDesign, text: String, seed: Long) {
        this.seed = seed
        layout.bindStateHandler(stateHandler)
        layout.setSeed(seed)
        layoutData = layout.generateLayoutData(text, REFERENCE_WIDTH)
    }

    fun drawToCanvas(canvas: Canvas, destinationWidth: Float, color: Int, isInverted: Boolean) {

        val availableWidth = destinationWidth
        // Maps reference units to pixels; a destination width of 500 gives a scale of 0.5, so a
        // row 100 units tall occupies 50 px.
        val scale = availableWidth / REFERENCE_WIDTH

        val aspect = calculateAspect()

        layoutData?.let { layoutData ->

            val rasterizedWidth = availableWidth.roundToInt().toFloat()
            // The height is derived from the rounded width and the layout aspect, so the
            // background matches the scaled layout's proportions.
            val rasterizedHeight = (rasterizedWidth / aspect).roundToInt().toFloat()

            // Converts the layout's relative insets into reference units through scaleSize; its
            // left and top are where the first row starts.
            val renderTarget = MultiRect.obtain().apply {
                top = layoutData.relativeInsets.top
                left = layoutData.relativeInsets.left
                bottom = layoutData.relativeInsets.bottom
                right = layoutData.relativeInsets.right
            }.scaleSize(REFERENCE_WIDTH)

            val rowGap = layoutData.relativeLineSpacing * REFERENCE_WIDTH

            var top = renderTarget.top

            canvas.apply {
                save()
                try {

                    // Drawn before the scale is applied, so the background works in rasterized
                    // pixel sizes and not in reference units.
                    layoutData.background?.render(
                        this,
                        SizeValue(rasterizedWidth, rasterizedHeight),
                        layoutData.relativeInsets,
                        if (isInverted) {
                            Color.WHITE
                        } else {
                            color
                        },
                        PseudoRandom(seed)
                    )
                    scale(scale, scale)

                    val local = Transformation.obtain()
                    // Each row gets its own save/restore, so its translation and vertical skew by
                    // shearingAngle do not affect the next row.
                    layoutData.rows.forEach { row ->
                        save()
                        local.reset()
                        local.postTranslate(renderTarget.left, top)
                        local.postSkew(0f, row.shearingAngle)
                        concat(local)
                        // Inverted rendering draws everything white, so the later SRC_OUT pass can
                        // treat it as a mask.
                        row.attributes.textColor = if (isInverted) Color.WHITE else color
                        row.attributes.tintColor =
                            if (isInverted) Color.WHITE else color

                        if (row is TextDesignRowMasked) {
                            row.backgroundColor =
                                if (isInverted) Color.WHITE else color
                            row.isUsedInInvertedLayout = isInverted
                        }
                        row.willRender(this)
                        row.render(this)
                        row.didRender(this)
                        restore()
                        // Advances in reference units by the row height plus the scaled line
                        // spacing.
                        top += row.size.height + rowGap
                    }
                    local.recycle()

                } finally {
                    // Undoes the outer save even if a row throws, removing the scale before the
                    // inversion pass.
                    restore()
                }

                if (isInverted) {
                    // Extends one pixel past every edge so the fill also covers the borders.
                    val rect = MultiRect.obtain(
                        -1f, -1f, rasterizedWidth + 1,
                        rasterizedHeight + 1
                    )
                    paint.apply {
                        // SRC_OUT keeps the colour only where the canvas was empty and clears it
                        // where content was drawn, leaving the text as holes in a coloured block.
                        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
                        this.color = color
                        canvas.drawRect(rect, this)
                    }
                    rect.recycle()
                }
            }
        } ?: throw RuntimeException("generate layout first")
    }

    fun calculateAspect(): Float {

        // Width over height of the generated layout; a zero height yields an infinite or NaN
        // aspect under float division.
        return layoutData?.size?.let { it.width / it.height }
            ?: throw RuntimeException("generate layout first")
    }

    /**
     * Paint to render TextDesign
     */
    val paint: Paint by lazy {
        object : Paint() {
            init {
                isAntiAlias = true
                isFilterBitmap = true
            }
        }
    }

    companion object {
        /**
         * The width in which every layout is generated; all row and inset coordinates are
         * expressed in these units.
         */
        const val REFERENCE_WIDTH = 1000f
    }
}
