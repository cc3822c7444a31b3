/*
 * Keeps the equal-width background picks and upper-casing, tightens the line spacing, and caps
 * both of the parent's line-count bounds at MAX_LINES.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * A [TextDesignEqualWidth] in heavy fonts, with rows packed close and at most three of them.
 */
open class TextDesignEqualWidthFat : TextDesignEqualWidth {

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

    constructor(parcel: Parcel) : super(parcel)

    /**
     * This runs after TextDesignEqualWidth's init, so 0.005 replaces its 0.02: at width 1000 the
     * gap shrinks from 20 to 5.
     */
    init {
        relativeLineSpacing = 0.005f
    }

    /**
     * Both bounds are capped, so the minimum stays at or below the maximum whenever the parent's
     * pair already did. For example, 2..5 becomes 2..3, and 4..6 becomes 3..3.
     */
    override fun minimumNumberOfLines(words: Words): Int = super.minimumNumberOfLines(words).coerceAtMost(MAX_LINES)

    override fun maximumNumberOfLines(words: Words): Int = super.maximumNumberOfLines(words).coerceAtMost(MAX_LINES)

    companion object {
        const val ID = "imgly_text_design_equal_width_fat"
        private const val MAX_LINES = 3
        private val DEFAULT_FONT_IDENTIFIERS = listOf("imgly_font_ultra")

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignEqualWidthFat> {
            override fun createFromParcel(source: Parcel) = TextDesignEqualWidthFat(source)
            override fun newArray(size: Int) = arrayOfNulls<TextDesignEqualWidthFat>(size)
        }
    }
}
