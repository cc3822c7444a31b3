package ly.img.android.pesdk.backend.random

import java.util.Random

/**
 * A source of random numbers that repeats its sequence for a seed. Sources that share a seed pool
 * get a different salt each, so one seed gives each of them its own sequence.
 */
abstract class SeedRandom(seed: Long = 0) {
    private var seed: Long = seed
    internal var salt: Int = 0
        set(value) {
            field = value
            setSeed(seed)
        }
    protected val random = Random(seed)

    /** Starts the sequence that belongs to [seed] anew. */
    fun setSeed(seed: Long) {
        this.seed = seed
        random.setSeed(seed + salt * SALT_STEP)
    }

    private companion object {
        // Golden ratio step, spreads salted seeds apart.
        const val SALT_STEP = -0x61c8864680b583ebL
    }
}

/** Adds this source to [pool] (in order of creation, which sets its salt) and returns it. */
fun <T : SeedRandom> T.alsoAddTo(pool: MutableCollection<in T>): T {
    salt = pool.size
    pool.add(this)
    return this
}
