/*
 * Lays each row of text on one of three speech-bubble backgrounds, picked per row by the seeded
 * list in TextDesignMaskedMultiline, which also decides per row whether it is masked. With
 * squareLayout false, a row is as high as its text needs, but never lower than its row type's
 * minimum height ratio of its width. CREATOR rebuilds an instance from a Parcel.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable

/**
 * A [TextDesignMasked]: Text in one of three speech bubbles, as high as the text needs.
 */
open class TextDesignMaskedSpeechBubble : TextDesignMaskedMultiline {

    constructor() : super(ID, DEFAULT_FONT_IDENTIFIERS)
    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)
    constructor(parcel: Parcel) : super(parcel)

    override val rowTypes get() = ROW_TYPES

    override val squareLayout: Boolean get() = false

    companion object {
        const val ID = "imgly_text_design_masked_speech_bubble"
        private val DEFAULT_FONT_IDENTIFIERS = listOf("imgly_font_handycheera_regular")
        /**
         * Lazy, so the three row types are only built on first use and then shared by every
         * instance.
         */
        private val ROW_TYPES by lazy { listOf(TextDesignMasked.RowType.speechBubble3, TextDesignMasked.RowType.speechBubble4, TextDesignMasked.RowType.speechBubble5) }

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignMaskedSpeechBubble> {
            override fun createFromParcel(source: Parcel) = TextDesignMaskedSpeechBubble(source)
            override fun newArray(size: Int) = arrayOfNulls<TextDesignMaskedSpeechBubble>(size)
        }
    }
}
