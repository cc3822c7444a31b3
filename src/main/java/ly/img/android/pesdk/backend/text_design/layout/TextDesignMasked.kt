/*
 * Turns the input into one lowercase block of text and lays it out as a single multiline row drawn
 * over a background image. The text passes through modifiedText, then modifiedLines, then
 * layoutRows, and randomLayoutRow builds each row as a TextDesignRowMultiline. The row's alignment
 * and masked flag come from pseudo-random generators registered in the shared seedPool. By default
 * the first row is forced square, and subclasses can turn that off through squareLayout. RowType
 * bundles a background image with its inset and minimum-height settings, and all its presets are
 * built once in its companion init.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint.Align
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.random.PseudoArrayRandom
import ly.img.android.pesdk.backend.random.PseudoBoolRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMultiline
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.butMin
import java.util.Locale

open class TextDesignMasked : TextDesign {

    /**
     * The no-argument constructor uses ID and the default font list; the Parcel constructor below
     * is the one CREATOR calls.
     */
    constructor() : super(
            ID,
            DEFAULT_FONT_IDENTIFIERS)

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)
    constructor(parcel: Parcel) : super(parcel)

    companion object {
        const val ID = "imgly_text_design_masked"
        private val DEFAULT_FONT_IDENTIFIERS = listOf("imgly_font_galano_grotesque_bold")

        // @JvmField exposes CREATOR as a static Java field, which is where Android's Parcelable
        // machinery looks for it.
        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignMasked> {
            override fun createFromParcel(source: Parcel) = TextDesignMasked(source)
            override fun newArray(size: Int) = arrayOfNulls<TextDesignMasked>(size)
        }

        internal val VALID_ALIGNMENTS = arrayOf(Align.LEFT, Align.CENTER, Align.RIGHT)
    }

    /**
     * alsoAddTo registers the generator in seedPool and returns it, so it is seeded together with
     * the design's other random sources.
     */
    val pseudoRandomAlignment = PseudoArrayRandom<Align> { VALID_ALIGNMENTS }.alsoAddTo(seedPool)
    /**
     * Each read calls get() on the generator; subclasses can override this to return a fixed
     * alignment instead.
     */
    protected open val alignment get() = pseudoRandomAlignment.get()
    private val pseudoRandomIsMasked = PseudoBoolRandom().alsoAddTo(seedPool)

    /**
     * Lowercases after the base processing, using the device's default locale, so the casing rules
     * depend on it; for example "Hello World" becomes "hello world".
     */
    override fun modifiedText(inputText: String): String {
        return super.modifiedText(inputText)
                .lowercase(Locale.getDefault())
    }

    override fun modifiedLines(inputLines: ArrayList<Words>): ArrayList<Words> {
        // All input lines are merged into a single line of words.
        val col = Words(1) { inputLines.joinToString(" ") { it.joinToString(" ") } }
        // The Words built here holds one entry, the whole joined string, so [["a","b"],["c"]]
        // becomes [["a b c"]]; an empty input yields a single empty string.
        return arrayListOf(col)
    }

    /**
     * Only the first row returned by the base layout is squared; an empty list passes through
     * unchanged because of firstOrNull.
     */
    override fun layoutRows(lines: ArrayList<Words>, width: Float): List<TextDesignRow> {
        val rows = super.layoutRows(lines, width)
        rows.firstOrNull()?.apply {
            if (squareLayout) size.height = size.width
        }
        return rows
    }

    /**
     * Every row uses the box preset, whatever the words or index. The chosen alignment is written
     * into the attributes object passed in, so the caller's instance is changed.
     */
    override fun randomLayoutRow(
            words: Words,
            index: Int,
            width: Float,
            attributes: TextDesignAttributes): TextDesignRow = RowType.box.let { rType ->
        attributes.apply {
            alignment = this@TextDesignMasked.alignment
        }
        TextDesignRowMultiline(words, width, attributes, rType.image,
                rType.insets(width), rType.capInsets, -1, 0f, false, 0.7f).apply {
            // With squareLayout the height equals the width. Otherwise the height is raised to at
            // least width × minimumHeightRatio; for example a width of 400 with a ratio of 0.7
            // gives at least 280. Box keeps the default ratio of 0, so its measured height stays
            // as it is.
            size.height = if (squareLayout) size.width
            else size.height.butMin(size.width * rType.minimumHeightRatio)
            // A fresh pseudo-random draw is made for each row built, so rows can differ in whether
            // they are masked.
            masked = pseudoRandomIsMasked.get()
        }
    }

    /**
     * A hook for subclasses; here it is true, so both layoutRows and randomLayoutRow make rows
     * square.
     */
    protected open val squareLayout: Boolean get() = true

    /**
     * The image is the background asset, and relativeInsets are stored as fractions that insets()
     * scales by the row width. capInsets defaults to an empty Rect and minimumHeightRatio to 0,
     * which disables the height floor.
     */
    data class RowType(
            internal val image: ImageSource,
            internal val minimumHeightRatio: Float = 0f,
            internal val sizeToFitContent: Boolean = true,
            internal val capInsets: Rect = Rect(),
            private val relativeInsets: MultiRect) {
        /**
         * Builds a new MultiRect from relativeInsets scaled by width, so one preset adapts to any
         * row width.
         */
        internal fun insets(width: Float): MultiRect {
            return MultiRect.obtain(relativeInsets).scaleSize(width)
        }

        companion object {
            /**
             * These lateinit properties are all assigned in the init block below, which runs when
             * the companion is first accessed, so they are set before any outside read.
             */
            internal lateinit var box: RowType
            internal lateinit var badge1: RowType
            internal lateinit var badge2: RowType
            internal lateinit var badge3: RowType
            internal lateinit var badge4: RowType
            internal lateinit var speechBubble1: RowType
            internal lateinit var speechBubble2: RowType
            internal lateinit var speechBubble3: RowType
            internal lateinit var speechBubble4: RowType
            internal lateinit var speechBubble5: RowType
            internal lateinit var watercolor1: RowType
            internal lateinit var watercolor2: RowType
            internal lateinit var watercolor3: RowType

            init {
                // The box insets are 0.1 on every side, an even margin around the text.
                box = RowType(
                        image = ImageSource.create(R.drawable.imgly_text_design_asset_black_background),
                        relativeInsets = MultiRect.obtain().apply {
                            top = 0.1f
                            left = 0.1f
                            right = 0.1f
                            bottom = 0.1f
                        })
                // All four badge presets share the same insets and differ only in their image.
                badge1 = RowType(
                        image = ImageSource.create(R.drawable.imgly_text_design_asset_badge1),
                        relativeInsets = MultiRect.obtain().apply {
                            top = 0.3f
                            left = 0.18f
                            right = 0.18f
                            bottom = 0.2f
                        })
                badge2 = RowType(
                        image = ImageSource.create(R.drawable.imgly_text_design_asset_badge2),
                        relativeInsets = MultiRect.obtain().apply {
                            top = 0.3f
                            left = 0.18f
                            right = 0.18f
                            bottom = 0.2f
                        })
                badge3 = RowType(
                        image = ImageSource.create(R.drawable.imgly_text_design_asset_badge3),
                        relativeInsets = MultiRect.obtain().apply {
                            top = 0.3f
                            left = 0.18f
                            right = 0.18f
                            bottom = 0.2f
                        })
                badge4 = RowType(
                        image = ImageSource.create(R.drawable.imgly_text_design_asset_badge4),
                        relativeInsets = MultiRect.obtain().apply {
                            top = 0.3f
                            left = 0.18f
                            right = 0.18f
                            bottom = 0.2f
                        })
                // Only speechBubble1 and speechBubble2 set capInsets; the other presets keep the
                // empty default.
                speechBubble1 = RowType(
                        image = ImageSource.create(R.drawable.imgly_text_design_asset_speech_bubble_small2),
                        capInsets = Rect().apply {
                            top = 57
                            left = 171
                            right = 51
                            bottom = 123
                        },
                        relativeInsets = MultiRect.obtain().apply {
                            top = 0.04f
                            left = 0.07f
                            right = 0.07f
                            bottom = 0.12f
                        })
                speechBubble2 = RowType(
                        image = ImageSource.create(R.drawable.imgly_text_design_asset_speech_bubble3),
                        capInsets = Rect().apply {
                            top = 6
                            left = 105
                            right = 15
                            bottom = 87
                        },
                        relativeInsets = MultiRect.obtain().apply {
                            top = 0.04f
                            left = 0.07f
                            right = 0.07f
                            bottom = 0.12f
                        })
                // speechBubble3, speechBubble4 and the three watercolor presets set a 0.7
                // minimum-height ratio; the box, badge and speechBubble1, 2 and 5 presets keep 0.
                speechBubble3 = RowType(
                        image = ImageSource.create(R.drawable.imgly_text_design_asset_speech_bubble_small),
                        minimumHeightRatio = 0.7f,
                        relativeInsets = MultiRect.obtain().apply {
                            top = 0.168f
                            left = 0.164f
                            right = 0.164f
                            bottom = 0.227f
                        })
                speechBubble4 = RowType(
                        image = ImageSource.create(R.drawable.imgly_text_design_asset_speech_bubble4),
                        minimumHeightRatio = 0.7f,
                        relativeInsets = MultiRect.obtain().apply {
                            top = 0.12480023f
                            left = 0.2f
                            right = 0.2f
                            bottom = 0.29120052f
                        })
                // speechBubble5 has the largest insets of all presets, with a bottom of 0.45
                // against a top of 0.28.
                speechBubble5 = RowType(
                        image = ImageSource.create(R.drawable.imgly_text_design_asset_speech_bubble5),
                        relativeInsets = MultiRect.obtain().apply {
                            top = 0.28f
                            left = 0.27f
                            right = 0.27f
                            bottom = 0.45f
                        })
                // The watercolor presets differ only in their image and insets; all three share
                // the 0.7 height ratio.
                watercolor1 = RowType(
                        image = ImageSource.create(R.drawable.imgly_text_design_asset_watercolor_01),
                        minimumHeightRatio = 0.7f,
                        relativeInsets = MultiRect.obtain().apply {
                            top = 0.2f
                            left = 0.25f
                            right = 0.25f
                            bottom = 0.2f
                        })
                watercolor2 = RowType(
                        image = ImageSource.create(R.drawable.imgly_text_design_asset_watercolor_02),
                        minimumHeightRatio = 0.7f,
                        relativeInsets = MultiRect.obtain().apply {
                            top = 0.08f
                            left = 0.25f
                            right = 0.25f
                            bottom = 0.3f
                        })
                watercolor3 = RowType(
                        image = ImageSource.create(R.drawable.imgly_text_design_asset_watercolor_03),
                        minimumHeightRatio = 0.7f,
                        relativeInsets = MultiRect.obtain().apply {
                            top = 0.1f
                            left = 0.2f
                            right = 0.2f
                            bottom = 0.15f
                        })
            }
        }
    }
}
