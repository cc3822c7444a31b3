package ly.img.android.pesdk.backend.text_design.model.row.defaults

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * Base class for all Layout classes that only have one text input.
 */
open class TextDesignRowSingle(words: Words, width: Float, attributes: TextDesignAttributes) : TextDesignRow(words, width, attributes) {

    /**
     * The insets around the text part of the row.
     */
    protected var imageInsets = MultiRect.permanent(0f, 0f, 0f, 0f)

    // MutableList, as TextDesignRowImage adds to the list it returns.
    override fun calculateLayoutElements(): MutableList<TextDesignElement> {
        // A missing first entry counts the same as an empty string, and both produce no elements.
        val word = words.joined(1).firstOrNull() ?: ""
        if (word.isEmpty()) {
            return ArrayList()
        }
        val measuredDummyBounds: MultiRect = DrawableFont(attributes.font)
                .boundsOf(word, RENDER_FONT_SIZE)

        // The goal here is to fit the text into the layout frame.
        val factorToFitInAllocatedWidth: Float = textFrame.width() / measuredDummyBounds.width
        measuredDummyBounds.scaleSize(factorToFitInAllocatedWidth)

        val textHeight: Float = measuredDummyBounds.height
        // The row height is the scaled text height plus the top and bottom insets, so the insets
        // add to the height and never squeeze the text.
        size.height = textHeight + imageInsets.top + imageInsets.bottom

        // Calculate the word frame
        return arrayListOf(TextDesignElement(word,
                MultiRect.obtain(textFrame).apply {
                    // The element frame is given the full row height, insets included, and is then
                    // moved down by the top inset.
                    height = size.height
                    offset(0f, imageInsets.top)
                },
                attributes.font, fixOffset = true)
        )
    }

    companion object {
        /**
        * The render size of the text of the TextRowDesign. This size is static and not
        * scales with the resulting size of the image. Depending on the actual Font of the First
        * [TextDesignRow] words.
        */
        const val RENDER_FONT_SIZE = 1000f
    }
}
