package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * A [TextDesignBlocks] in light fonts without banderoles: the rows that would be masked there are
 * plain rows here.
 */
open class TextDesignBlocksLight : TextDesignBlocks {

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

    constructor(parcel: Parcel) : super(parcel)

    override fun layoutRow(words: Words, type: TextMaskType, width: Float, attributes: TextDesignAttributes): TextDesignRow =
        TextDesignRowSingle(words, width, attributes)

    companion object {
        const val ID = "imgly_text_design_blocks_light"
        private val DEFAULT_FONT_IDENTIFIERS = listOf("imgly_font_roboto_light", "imgly_font_montserrat_light")

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignBlocksLight> {
            override fun createFromParcel(source: Parcel) = TextDesignBlocksLight(source)
            override fun newArray(size: Int) = arrayOfNulls<TextDesignBlocksLight>(size)
        }
    }
}
