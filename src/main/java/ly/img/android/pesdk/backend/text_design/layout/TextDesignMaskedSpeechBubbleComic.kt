/*
 * Lays each row of text on one of two comic speech-bubble backgrounds, picked and masked or not
 * per row by the seed in TextDesignMaskedMultiline. With squareLayout false, a row grows with its
 * text but stays at least its row type's minimum height ratio of its width high. CREATOR rebuilds
 * an instance from a Parcel.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable

/**
 * A [TextDesignMasked]: Text in one of two comic speech bubbles, stretched around the text by their cap insets.
 */
open class TextDesignMaskedSpeechBubbleComic : TextDesignMaskedMultiline {

    constructor() : super(ID, DEFAULT_FONT_IDENTIFIERS)
    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)
    constructor(parcel: Parcel) : super(parcel)

    override val rowTypes get() = ROW_TYPES

    override val squareLayout: Boolean get() = false

    companion object {
        const val ID = "imgly_text_design_masked_speech_bubble_comic"
        private val DEFAULT_FONT_IDENTIFIERS = listOf("imgly_font_bungee_inline")
        /**
         * Lazy, so both row types are built once, on first use, and shared by all instances.
         */
        private val ROW_TYPES by lazy { listOf(TextDesignMasked.RowType.speechBubble1, TextDesignMasked.RowType.speechBubble2) }

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignMaskedSpeechBubbleComic> {
            override fun createFromParcel(source: Parcel) = TextDesignMaskedSpeechBubbleComic(source)
            override fun newArray(size: Int) = arrayOfNulls<TextDesignMaskedSpeechBubbleComic>(size)
        }
    }
}
