package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.random.PseudoArrayRandom
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.random.SeedRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.kotlin_extension.requireAssetById
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Base class for a TextDesign.
 */
abstract class TextDesign : AbstractAsset, Parcelable {
    /**
     * Set identifiers of the fonts you want to use with this TextDesign.
     */
    protected var fontIdentifiers = emptyList<String>()

    /**
     * Returns an array of FontAssets from the stored identifiers.
     *
     * If you set an array of [fontIdentifiers] after initializing fonts with [fontIdentifiers]
     * the array stays unmodified.
     */
    protected open val fonts: Array<FontAsset> by lazy {
        // Resolved once, on first access, so a later change to fontIdentifiers is not picked up;
        // the first access also forces assetConfig and so needs a bound StateHandler.
        Array(fontIdentifiers.size) { assetConfig.requireAssetById(FontAsset::class, fontIdentifiers[it]) }
    }

    /**
     * Every SeedRandom registered here is reseeded together by setSeed, so a new random source
     * must be added with alsoAddTo to stay reproducible.
     */
    protected val seedPool = HashSet<SeedRandom>()
    val pseudoFontRandom: PseudoArrayRandom<FontAsset> = PseudoArrayRandom<FontAsset> { fonts }
        .alsoAddTo(seedPool)
    private val pseudoLineNumberRandom = PseudoRandom().alsoAddTo(seedPool)
    private val pseudoWordsPerLineRandom = PseudoRandom().alsoAddTo(seedPool)
    protected val relativeInsets = MultiRect.permanent(0f, 0f, 0f, 0f)
    protected var relativeLineSpacing = 0f
    protected open var background: TextDesignBackground? = null
    /**
     * Not thread-safe and evaluated on first use, which throws unless bindStateHandler was called
     * before.
     */
    protected val assetConfig: AssetConfig by lazy(LazyThreadSafetyMode.NONE) {
        stateHandler.getStateModel(AssetConfig::class.java)
    }

    private var stateHandlerField: StateHandler? = null
    protected var stateHandler: StateHandler
        set(value) {
            stateHandlerField = value
        }
        get() = stateHandlerField
            ?: throw RuntimeException("You have to call bindStateHandler before you can render the layout")

    /**
     * Set a seed for the randomization of this TextDesign.
     *
     * @param seed the new seed.
     */
    fun setSeed(seed: Long) {
        // One seed for all sources makes the same text and seed yield the same fonts, line count
        // and word distribution.
        seedPool.forEach { it.setSeed(seed) }
    }

    /**
     * Bind a StateHandler to a TextDesign. Before we can generate [TextDesignLayoutData] for a text, we need a StateHandler set.
     *
     * @param stateHandler The StateHandler to use for this TextDesign.
     */
    fun bindStateHandler(stateHandler: StateHandler) {
        this.stateHandler = stateHandler
    }

    constructor(identifier: String, fontIdentifiers: List<String>) : super(identifier) {
        this.fontIdentifiers = fontIdentifiers
    }

    constructor(parcel: Parcel) : super(parcel) {
        fontIdentifiers = parcel.createStringArrayList()!!
    }

    protected open fun fontForRow(index: Int, words: Words): FontAsset = pseudoFontRandom.get()

    /**
     * Process [inputText] before layouting rows. You can use this method to remove unsupported characters.
     */
    protected open fun modifiedText(inputText: String): String {
        return inputText
            .replace('\n', ' ') // single row design (no line breaks)
            .replace('\t', ' ')
    }

    protected open fun minimumNumberOfLines(words: Words): Int {
        // Square-root heuristic, e.g. 10 words give ceil(3.16) = 4 lines; 0 words give 0 lines.
        return ceil(sqrt(words.size.toDouble())).toInt()
    }

    protected open fun maximumNumberOfLines(words: Words): Int {
        return words.size
    }

    private fun calculatedNumberOfLines(words: Words): Int {
        val min = minimumNumberOfLines(words)
        // Randomness only starts at MIN_LINE_COUNT_OF_RANDOM words; fewer words always use the
        // minimum.
        val lineNumber = if (words.size >= MIN_LINE_COUNT_OF_RANDOM) {
            // Up to 40% extra lines, at least 1: min 4 gives 1.6, truncated to 1, so 4 or 5 lines;
            // min 2 gives 0.8, raised to 1.
            val fraction = (min * RANDOM_ADDITIONAL_LINE_PERCENTAGE).butMin(1f).toInt()
            min + pseudoLineNumberRandom.next(0..fraction)
        } else {
            min
        }
        // Capped at one word per line, so every line can hold at least one word.
        return lineNumber.butMax(maximumNumberOfLines(words))
    }

    private fun randomizedNumberOfWordsPerLine(numberOfLines: Int, numberOfWords: Int): IntArray {
        // Zero lines with zero words is allowed and yields an empty array.
        if (numberOfLines == 0 && numberOfWords > 0) throw java.lang.IllegalArgumentException("zero lines by more then zero words")
        // Each line starts with one word, so no line is empty; this needs numberOfLines <=
        // numberOfWords, which calculatedNumberOfLines keeps.
        val wordsPerLine = IntArray(numberOfLines) { 1 }

        // The remaining words go one at a time to random lines, e.g. 7 words on 3 lines could give
        // [3, 1, 3]; the sum always equals numberOfWords.
        repeat(numberOfWords - numberOfLines) {
            wordsPerLine[pseudoWordsPerLineRandom.next(numberOfLines)] += 1
        }

        return wordsPerLine
    }

    private fun textLines(words: Words, numberOfWordsPerLine: IntArray): ArrayList<Words> {
        var wordsProcessed = 0
        val rows = arrayListOf<Words>()

        for (numberOfWords in numberOfWordsPerLine) {
            // The end index is clamped to words.size so a count that runs past the end gives a
            // shorter slice instead of an index error.
            val row = Words(words.subList(wordsProcessed, (wordsProcessed + numberOfWords).butMax(words.size)))
            rows.add(row)
            wordsProcessed += numberOfWords
        }
        return rows
    }

    private fun textLines(text: String): ArrayList<Words> {
        val words = Words().also { it.splitIntoWords(text) }
        val lineNumber = calculatedNumberOfLines(words)
        val wordsPerLine = randomizedNumberOfWordsPerLine(lineNumber, words.size)
        return textLines(words, wordsPerLine)
    }

    /**
     * See if we have all our rows in a good form.
     * - Not a lonely word: a row with fewer than three characters is merged into its shorter neighbour.
     */
    protected open fun validTextLines(text: String): ArrayList<Words> {
        val textLines = textLines(text)

        var lonelyWordIndex: Int
        do {
            // Rows shorter than three characters are merged one at a time, searching from the
            // start each pass, because a merge shifts the indices.
            lonelyWordIndex = textLines.indexOfFirst { it.countNumberOfCharacters() < 3 }
            if (lonelyWordIndex > -1) {
                val previousLine = textLines.getOrNull(lonelyWordIndex - 1)
                val nextLine = textLines.getOrNull(lonelyWordIndex + 1)
                // A missing neighbour counts as Int.MAX_VALUE so it is never chosen over an
                // existing one.
                val previousCount = previousLine?.countNumberOfCharacters() ?: Int.MAX_VALUE
                val nextCount = nextLine?.countNumberOfCharacters() ?: Int.MAX_VALUE
                // On a tie, or with no previous row, the row is merged into the following one by
                // prepending, which keeps word order.
                if (previousCount < nextCount) {
                    previousLine?.addAll(textLines.removeAt(lonelyWordIndex))
                } else {
                    nextLine?.addAll(0, textLines.removeAt(lonelyWordIndex))
                }
            }
        } while (lonelyWordIndex > -1 && textLines.size > 1)

        return textLines
    }

    /**
     * Generate the layout of a [TextDesignLayoutData].
     *
     * @param text The text which is to layout
     * @param width The width to layout in
     * @return The created [TextDesignLayoutData]
     */
    open fun generateLayoutData(text: String, width: Float): TextDesignLayoutData {
        val modifiedText = modifiedText(text)
        val validatedText = validTextLines(modifiedText)
        val modifiedLines = modifiedLines(validatedText)
        // Insets are fractions of the width, e.g. width 100 with 0.1 left and 0.05 right gives
        // rows 85 wide.
        val layoutRows = layoutRows(modifiedLines, width - relativeInsets.left * width - relativeInsets.right * width)
        return TextDesignLayoutData(
            modifiedText,
            modifiedLines,
            relativeInsets,
            relativeLineSpacing,
            layoutRows,
            background,
            width
        )
    }

    protected open fun modifiedLines(inputLines: ArrayList<Words>): ArrayList<Words> {
        return inputLines
    }

    protected open fun layoutRows(lines: ArrayList<Words>, width: Float): List<TextDesignRow> {
        // The font is chosen per row in row order, so the order of the pseudoFontRandom draws
        // follows the row order.
        return List(lines.size) {
            val words = lines[it]
            val font = fontForRow(it, lines[it])
            val attributes = TextDesignAttributes(font)
            randomLayoutRow(words, it, width, attributes).apply { layout() }
        }
    }

    protected open fun randomLayoutRow(
        words: Words,
        index: Int,
        width: Float,
        attributes: TextDesignAttributes
    ): TextDesignRow =
        TextDesignRowSingle(words, width, attributes)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeStringList(fontIdentifiers)
    }

    companion object {
        /**
         * Minimum number of lines to start using a random line number
         */
        const val MIN_LINE_COUNT_OF_RANDOM = 4

        /**
         * Percentage of additional lines to create a random number of additional lines
         */
        const val RANDOM_ADDITIONAL_LINE_PERCENTAGE = 0.4f
    }

    override fun getConfigType(): Class<out AbstractAsset> = TextDesign::class.java
}
