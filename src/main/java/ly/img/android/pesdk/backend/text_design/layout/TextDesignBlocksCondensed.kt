package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.text_design.model.TextDesignBanderole
import ly.img.android.pesdk.backend.text_design.type.Words
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * A [TextDesignBlocks] in a narrow font with fewer, fuller rows and no space between them.
 */
open class TextDesignBlocksCondensed : TextDesignBlocks {

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    constructor(
        identifier: String,
        fonts: List<String>,
        banderoles: List<TextDesignBanderole> = DEFAULT_BANDEROLES
    ) : super(identifier, fonts, banderoles)

    constructor(parcel: Parcel) : super(parcel)

    init {
        relativeLineSpacing = 0f
    }

    /** Half the rows of [TextDesign], e.g. 9 words give at least 3 rows there and 2 here. */
    override fun minimumNumberOfLines(words: Words): Int = ceil(sqrt(words.size.toDouble()) / 2.0).toInt()

    companion object {
        const val ID = "imgly_text_design_blocks_condensed"
        private val DEFAULT_FONT_IDENTIFIERS = listOf("imgly_font_ostrich_sans_heavy")
        private val DEFAULT_BANDEROLES = listOf(TextDesignBanderole.rectangle)

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignBlocksCondensed> {
            override fun createFromParcel(source: Parcel) = TextDesignBlocksCondensed(source)
            override fun newArray(size: Int) = arrayOfNulls<TextDesignBlocksCondensed>(size)
        }
    }
}
