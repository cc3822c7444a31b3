package ly.img.android.pesdk.backend.text_design.model

/** Fits two boxes (width and height each) together, each keeping its aspect. */
object TextDesignUtils {

    /**
     * Stacks the two boxes, scaled to one common width, so that their heights add up to [maxHeight].
     * @return width0, height0, width1, height1 after scaling
     */
    fun fitTwoInHeight(maxHeight: Float, width0: Float, height0: Float, width1: Float, height1: Float): FloatArray {
        val width = maxHeight / (aspectOf(height0, width0) + aspectOf(height1, width1))
        return floatArrayOf(width, width * aspectOf(height0, width0), width, width * aspectOf(height1, width1))
    }

    /**
     * Places the two boxes side by side, scaled to one common height, so that their widths add up
     * to [maxWidth], e.g. 100x50 and 300x50 in 200 become 50x25 and 150x25.
     * @return width0, height0, width1, height1 after scaling
     */
    fun fitTwoInWidth(maxWidth: Float, width0: Float, height0: Float, width1: Float, height1: Float): FloatArray {
        val height = maxWidth / (aspectOf(width0, height0) + aspectOf(width1, height1))
        return floatArrayOf(height * aspectOf(width0, height0), height, height * aspectOf(width1, height1), height)
    }

    /** a / b, or 0 for an empty box. */
    private fun aspectOf(a: Float, b: Float) = if (b == 0f) 0f else a / b
}
