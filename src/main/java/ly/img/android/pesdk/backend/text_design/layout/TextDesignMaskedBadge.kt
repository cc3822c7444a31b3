/*
 * Supplies four badge row types to TextDesignMaskedMultiline, which picks one for each row from
 * the seed and also decides from the seed whether that row is masked.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable

/**
 * A [TextDesignMasked]: Text on one of four badges.
 */
open class TextDesignMaskedBadge : TextDesignMaskedMultiline {

    constructor() : super(ID, DEFAULT_FONT_IDENTIFIERS)
    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)
    constructor(parcel: Parcel) : super(parcel)

    /**
     * A getter over the companion's list returns it at any point during construction, whereas a
     * stored override field would stay null until this class initializes.
     */
    override val rowTypes get() = ROW_TYPES

    companion object {
        const val ID = "imgly_text_design_masked_badge"
        private val DEFAULT_FONT_IDENTIFIERS = listOf("imgly_font_sue_ellen_francisco")
        /**
         * Built once, on first access, and then shared by every instance.
         */
        private val ROW_TYPES by lazy { listOf(TextDesignMasked.RowType.badge1, TextDesignMasked.RowType.badge2, TextDesignMasked.RowType.badge3, TextDesignMasked.RowType.badge4) }

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignMaskedBadge> {
            override fun createFromParcel(source: Parcel) = TextDesignMaskedBadge(source)
            override fun newArray(size: Int) = arrayOfNulls<TextDesignMaskedBadge>(size)
        }
    }
}
