package ly.img.android.pesdk.backend.text_design.model.row.block

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.TextDesignUtils
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * A text layout of three words: two words stacked in one column and a single word in a column beside them.
 */
class TextDesignRowTriple(
        words: Words,
        width: Float,
        attributes: TextDesignAttributes,
        var orientation: Orientation = Orientation.left
) : TextDesignRow(words, width, attributes) {

    enum class Orientation {
        right,
        left
    }

    override fun calculateLayoutElements(): List<TextDesignElement> {
        val wordList = when {
            // Splits the words into exactly NUMBER_OF_ROWS strings, so indices 0 to 2 below are
            // read without further checks; an empty input yields no elements.
            words.size > 0 -> words.joined(NUMBER_OF_ROWS)
            else -> return ArrayList()
        }

        /** Depending on the orientation of the row, defines which words are stacked and which one stands alone. */
        val grid = when (orientation) {
            Orientation.left -> {
                arrayOf(
                        wordList[0], //top word of the stacked column
                        wordList[1], //bottom word of the stacked column
                        wordList[2] //single word beside the column
                )
            }
            // In right orientation the first word stands alone, so the stacked column is built
            // from the second and third words.
            Orientation.right -> {
                arrayOf(
                        wordList[1], //top word of the stacked column
                        wordList[2], //bottom word of the stacked column
                        wordList[0] //single word beside the column
                )
            }
        }
        val drawableFont = DrawableFont(attributes.font)

        /** Tells the dummy bounds of the three words in the layout.  */
        val dummyBounds = Array<MultiRect>(grid.size) {
            // Measures every word at the fixed dummy height, so only the proportions between the
            // words matter before scaling.
            drawableFont.boundsOf(grid[it], DUMMY_ROW_HEIGHT)
        }

        /**
         * Contains the relative size factors for the two stacked words.
         */
        val largeFontResults = TextDesignUtils.fitTwoInHeight(
                maxHeight = DUMMY_ROW_HEIGHT - DUMMY_ROW_HEIGHT * RELATIVE_OFFSET_BETWEEN_ROWS,
                width0 = dummyBounds[0].width, height0 = dummyBounds[0].height,
                width1 = dummyBounds[1].width, height1 = dummyBounds[1].height)

        /**
         * Contains the relative size factors for the stacked column and the single word, fitted side by side into
         * the available width.
         */
        val smallFontResults = TextDesignUtils.fitTwoInWidth(
                maxWidth = size.width - size.width * RELATIVE_OFFSET_BETWEEN_COLUMNS,
                width0 = largeFontResults[0], height0 = DUMMY_ROW_HEIGHT, //stacked column
                width1 = dummyBounds[2].width, height1 = dummyBounds[2].height //the single word
        )
        /**
         * To align both columns we need a unified relative size factor [globalFactor]
         */
        val globalFactor = smallFontResults[0] / largeFontResults[0]

        /** scale the factors of the stacked words by the global factor   */
        for (i in largeFontResults.indices) {
            // After this, the stacked words share the scale of the single word, so both columns
            // end up with the same overall height.
            largeFontResults[i] *= globalFactor
        }

        /** Set the x offsets of the stacked column and of the single word depending on the orientation. */
        var offsetLine1 = 0f
        // Only one of the two offsets moves: the column that comes second is shifted by the first
        // column's width plus the column gap.
        var offsetLine2 = 0f
        when (orientation) {
            Orientation.left -> {
                // smallFontResults[0] is the fitted width of the stacked column, so the single
                // word starts after it and the gap.
                offsetLine2 = (0 + smallFontResults[0]) + size.width * RELATIVE_OFFSET_BETWEEN_COLUMNS
            }
            Orientation.right -> {
                // smallFontResults[2] is the fitted width of the single word, so the stacked
                // column starts after it and the gap.
                offsetLine1 = (0 + smallFontResults[2]) + size.width * RELATIVE_OFFSET_BETWEEN_COLUMNS
            }
        }

        // Each rect is built as left/top plus a fitted width/height, and its order matches grid,
        // so layoutResults[i] belongs to grid[i].
        val layoutResults: Array<MultiRect> = arrayOf(
                /* First word. */ MultiRect.obtain().apply {
                    setLeft(offsetLine1)
                    setTop(0f)
                    setRight(getLeft() + largeFontResults[0])
                    setBottom(getTop() + largeFontResults[1])
                },
                /* Second word. */ MultiRect.obtain().apply {
                    setLeft(offsetLine1)
                    // The second word starts below the first word, leaving a gap of
                    // RELATIVE_OFFSET_BETWEEN_ROWS times the column height.
                    setTop(largeFontResults[1] + smallFontResults[1] * RELATIVE_OFFSET_BETWEEN_ROWS)
                    setRight(getLeft() + largeFontResults[2])
                    setBottom(getTop() + largeFontResults[3])
                },
                /* Third word (single column). */ MultiRect.obtain().apply {
                    setLeft(offsetLine2)
                    setTop(0f)
                    setRight(getLeft() + smallFontResults[2])
                    setBottom(getTop() + smallFontResults[3])
                }
        )
        /**
         * Calculate total size
         */
        size.height = smallFontResults[1] + smallFontResults[1] * RELATIVE_OFFSET_BETWEEN_ROWS

        // The element order follows grid rather than the input order, so in right orientation the
        // first element is the second input word.
        return (0 until NUMBER_OF_ROWS).map {
            TextDesignElement(grid[it], layoutResults[it], attributes.font, fixOffset = true)
        }
    }

    companion object {
        const val NUMBER_OF_ROWS = 3

        /**
         * The relative offset between the two rows in the layout
         */
        @JvmField
        val RELATIVE_OFFSET_BETWEEN_ROWS = 0.05f

        /**
         * The relative offset between the two columns in the layout
         */
        @JvmField
        val RELATIVE_OFFSET_BETWEEN_COLUMNS = 0.02f

        /**
         * The dummy height that is given to the individual letter size to draw them into.
         */
        const val DUMMY_ROW_HEIGHT = 1000f
    }
}
