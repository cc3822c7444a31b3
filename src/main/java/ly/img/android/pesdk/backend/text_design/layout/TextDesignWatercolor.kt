/*
 * Lays each row of text on one of three watercolor blots, picked and masked or not per row by the
 * seed in TextDesignMaskedMultiline. With squareLayout false, a row is as high as its text needs
 * but at least its row type's minimum height ratio of its width. CREATOR rebuilds an instance from
 * a Parcel.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable

/**
 * A [TextDesignMasked]: Text on one of three watercolor blots.
 */
open class TextDesignWatercolor : TextDesignMaskedMultiline {

    constructor() : super(ID, DEFAULT_FONT_IDENTIFIERS)
    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)
    constructor(parcel: Parcel) : super(parcel)

    override val rowTypes get() = ROW_TYPES

    override val squareLayout: Boolean get() = false

    companion object {
        const val ID = "imgly_text_design_watercolor"
        private val DEFAULT_FONT_IDENTIFIERS = listOf("imgly_font_petit_formal_script")
        /**
         * Lazy, so the three row types are built once, on first use.
         */
        private val ROW_TYPES by lazy { listOf(TextDesignMasked.RowType.watercolor1, TextDesignMasked.RowType.watercolor2, TextDesignMasked.RowType.watercolor3) }

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignWatercolor> {
            override fun createFromParcel(source: Parcel) = TextDesignWatercolor(source)
            override fun newArray(size: Int) = arrayOfNulls<TextDesignWatercolor>(size)
        }
    }
}
