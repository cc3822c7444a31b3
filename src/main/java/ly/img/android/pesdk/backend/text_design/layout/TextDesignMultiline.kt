/*
 * Keeps the line breaks as typed: tabs become spaces, each input line becomes one row of words,
 * and every row is set in the design's first font. Lines without any words are dropped, so blank
 * lines leave no empty rows. CREATOR rebuilds an instance from a Parcel.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * Keeps the lines of the text as typed: each line becomes one row, scaled to the full width, all
 * in one font.
 */
open class TextDesignMultiline : TextDesign {

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

    constructor(parcel: Parcel) : super(parcel)

    init {
        relativeLineSpacing = 0.01f
    }

    override fun modifiedText(inputText: String): String = inputText.replace('\t', ' ')

    /**
     * Splits at '\n' before splitting into words, so each typed line stays one row; "a b\n\n c"
     * gives two rows, [a, b] and [c].
     */
    override fun validTextLines(text: String): ArrayList<Words> =
        text.split('\n').map { line -> Words().also { it.splitIntoWords(line) } }.filterTo(ArrayList()) { it.isNotEmpty() }

    /**
     * Every row gets the first font, whatever its index or words.
     */
    override fun fontForRow(index: Int, words: Words): FontAsset = fonts.first()

    companion object {
        const val ID = "imgly_text_design_multiline"
        private val DEFAULT_FONT_IDENTIFIERS = listOf("imgly_font_open_sans_bold")

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignMultiline> {
            override fun createFromParcel(source: Parcel) = TextDesignMultiline(source)
            override fun newArray(size: Int) = arrayOfNulls<TextDesignMultiline>(size)
        }
    }
}
