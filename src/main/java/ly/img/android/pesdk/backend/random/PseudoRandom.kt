package ly.img.android.pesdk.backend.random

/** Repeatable random integers for a seed. */
open class PseudoRandom(seed: Long = 0) : SeedRandom(seed) {

    /** A random value of [range], both ends included. */
    fun next(range: IntRange): Int = range.first + random.nextInt(range.last - range.first + 1)

    /** A random value from 0 until [bound]. */
    fun next(bound: Int): Int = random.nextInt(bound)
}

/** Picks a random element of the array that [items] gives at each pick. */
class PseudoArrayRandom<T>(private val items: () -> Array<T>) : PseudoRandom() {
    fun get(): T = items().let { it[next(it.size)] }
}

/** Picks a random element of the list that [items] gives at each pick. */
class PseudoListRandom<T>(private val items: () -> List<T>) : PseudoRandom() {
    fun get(): T = items().let { it[next(it.size)] }
}

/** Picks a random value of the range that [range] gives at each pick. */
class PseudoRangeRandom(private val range: () -> IntRange) : PseudoRandom() {
    fun get(): Int = next(range())
}

/** Repeatable random booleans. */
class PseudoBoolRandom : PseudoRandom() {
    fun get(): Boolean = random.nextBoolean()
}
