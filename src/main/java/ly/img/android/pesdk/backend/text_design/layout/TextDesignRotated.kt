package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.type.Words
import java.util.Locale

/**
 * Upper-case rows slanted upwards to the right: each row is sheared by [SHEARING], so its right
 * end rises by that fraction of the width; the top inset leaves room for the first row's rise.
 */
open class TextDesignRotated : TextDesign {

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

    constructor(parcel: Parcel) : super(parcel)

    init {
        relativeInsets.set(0f, SHEARING, 0f, 0f)
        relativeLineSpacing = 0.01f
    }

    override fun modifiedText(inputText: String): String = super.modifiedText(inputText).uppercase(Locale.getDefault())

    override fun randomLayoutRow(words: Words, index: Int, width: Float, attributes: TextDesignAttributes): TextDesignRow =
        TextDesignRowSingle(words, width, attributes).also { it.shearingAngle = -SHEARING }

    companion object {
        const val ID = "imgly_text_design_rotated"
        const val SHEARING = 0.12f
        private val DEFAULT_FONT_IDENTIFIERS = listOf("imgly_font_campton_bold", "imgly_font_roboto_black_italic")

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignRotated> {
            override fun createFromParcel(source: Parcel) = TextDesignRotated(source)
            override fun newArray(size: Int) = arrayOfNulls<TextDesignRotated>(size)
        }
    }
}
