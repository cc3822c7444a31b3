package ly.img.android.pesdk.backend.text_design.type

import java.util.Locale

/**
 * The words of a text (or of one row of it), in order.
 */
class Words : ArrayList<String> {
    constructor() : super()
    constructor(words: Collection<String>) : super(words)
    constructor(size: Int, init: (Int) -> String) : super(size) {
        repeat(size) { add(init(it)) }
    }

    /** Replaces the words with those of [text], split at white space. */
    fun splitIntoWords(text: String) {
        clear()
        text.split(WHITE_SPACE).filterTo(this) { it.isNotEmpty() }
    }

    /** The number of characters of all words, spaces between them not counted. */
    fun countNumberOfCharacters(): Int = sumOf { it.length }

    /**
     * The words joined by spaces into exactly [count] strings, consecutive words each, split so
     * that the longest string is as short as possible, e.g. "a bb ccc dddd" in 3 is "a bb", "ccc", "dddd".
     * With fewer words than [count] the last strings are empty.
     */
    fun joined(count: Int): List<String> {
        if (count <= 1) return listOf(joinToString(" "))
        // best[k][i]: the shortest longest line for the first i words in k lines.
        val lengths = IntArray(size + 1)
        forEachIndexed { i, word -> lengths[i + 1] = lengths[i] + word.length }
        fun lineLength(from: Int, to: Int) = lengths[to] - lengths[from] + (to - from - 1).coerceAtLeast(0)
        val lines = minOf(count, size)
        val best = Array(lines + 1) { IntArray(size + 1) { Int.MAX_VALUE } }
        val split = Array(lines + 1) { IntArray(size + 1) }
        best[0][0] = 0
        for (k in 1..lines) for (i in k..size) for (j in (k - 1) until i) {
            if (best[k - 1][j] == Int.MAX_VALUE) continue
            val cost = maxOf(best[k - 1][j], lineLength(j, i))
            if (cost < best[k][i]) {
                best[k][i] = cost
                split[k][i] = j
            }
        }
        val result = ArrayList<String>(count)
        var end = size
        for (k in lines downTo 1) {
            val start = split[k][end]
            result.add(0, subList(start, end).joinToString(" "))
            end = start
        }
        while (result.size < count) result.add("")
        return result
    }

    fun copyInLowerCase(): Words = Words(map { it.lowercase(Locale.getDefault()) })

    fun copyInUpperCase(): Words = Words(map { it.uppercase(Locale.getDefault()) })

    private companion object {
        val WHITE_SPACE = Regex("\\s+")
    }
}
