package ly.img.android.pesdk.linker

import ly.img.android.pesdk.backend.model.config.AbstractAsset

/**
 * The assets of one type, by id, in the order they were added. Adding an asset with an id that is
 * already there replaces the old one in its place.
 */
class ConfigMap<T : AbstractAsset>(val type: Class<T>) : Iterable<T> {
    private val map = LinkedHashMap<String, T>()

    val size: Int
        get() = synchronized(map) { map.size }

    fun add(asset: T): ConfigMap<T> = apply {
        synchronized(map) { map[asset.id] = asset }
    }

    fun add(vararg assets: T): ConfigMap<T> = addAll(assets.asList())

    fun addAll(assets: Collection<T>): ConfigMap<T> = apply {
        synchronized(map) { assets.forEach { map[it.id] = it } }
    }

    operator fun get(id: String?): T? = synchronized(map) { map[id] }

    fun contains(id: String?): Boolean = synchronized(map) { map.containsKey(id) }

    fun remove(id: String?): T? = synchronized(map) { map.remove(id) }

    fun clear() = synchronized(map) { map.clear() }

    /** A copy of the assets, in order. */
    fun toList(): List<T> = synchronized(map) { ArrayList(map.values) }

    override fun iterator(): Iterator<T> = toList().iterator()
}
