/*
 * Holds a width and height as floats and gives them element-wise arithmetic, where each operator
 * returns a new SizeValue and leaves both operands unchanged. Scalar overloads apply one float to
 * both sides, so (4, 2) * 3f gives (12, 6), and (4, 2) + 1f gives (5, 3).
 */
package ly.img.android.pesdk.backend.text_design.model

import ly.img.android.pesdk.backend.model.ImageSize

class SizeValue(
    var width: Float,
    var height: Float) {

    // ImageSize holds whole pixels (Int); they were passed as Float without conversion.
    constructor(size: ImageSize): this(
        width = size.width.toFloat(),
        height = size.height.toFloat()
    )

    /**
     * Reads index 0 as width and index 1 as height, ignores any further elements, and throws if
     * the array has fewer than two.
     */
    constructor(size: FloatArray): this(
        width = size[0],
        height = size[1]
    )

    /**
     * True when either side is zero, not only both: (5, 0) and (0, 3) both count as zero.
     */
    fun isZero() = (width == ZERO.width || height == ZERO.height)
    /**
     * Float division, so a zero height gives Infinity, e.g. (4, 0) gives Infinity and (0, 0) gives
     * NaN.
     */
    fun aspect() = width / height

    operator fun plus(size: SizeValue)  = SizeValue(
        width = width + size.width,
        height = height + size.height
    )

    operator fun plus(size: Float)  = SizeValue(
        width = width + size,
        height = height + size
    )

    operator fun minus(size: Float)  = SizeValue(
        width = width - size,
        height = height - size
    )

    operator fun minus(size: SizeValue)  = SizeValue(
        width = width - size.width,
        height = height - size.height
    )

    operator fun times(size: SizeValue)  = SizeValue(
        width = width * size.width,
        height = height * size.height
    )

    operator fun times(size: Float)  = SizeValue(
        width = width * size,
        height = height * size
    )

    /**
     * Divides side by side, so (8, 6) / (2, 3) gives (4, 2); a zero divisor side yields Infinity
     * or NaN rather than an exception.
     */
    operator fun div(size: SizeValue)  = SizeValue(
        width = width / size.width,
        height = height / size.height
    )

    operator fun div(size: Float)  = SizeValue(
        width = width / size,
        height = height / size
    )

    override fun toString(): String {
        return "SizeValue{ width=$width, height=$height }"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other yields a null class here, so comparing against null returns false.
        if (javaClass != other?.javaClass) return false

        other as SizeValue

        // Compares exact float values with no tolerance, so sizes that differ only by rounding are
        // not equal.
        if (width != other.width) return false
        return height == other.height
    }

    override fun hashCode(): Int {
        return 31 * width.hashCode() + height.hashCode()
    }

    companion object {
        @JvmField
        val ZERO = SizeValue(0f, 0f)
    }
}
