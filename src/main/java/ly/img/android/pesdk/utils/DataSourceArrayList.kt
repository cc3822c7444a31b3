package ly.img.android.pesdk.utils

import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Predicate

/**
 * An ArrayList that tells its [Callback]s about every change, so that list views can follow it.
 * With [linked] set, every element is a [ListInfo] whose neighbour links are kept up to date.
 */
open class DataSourceArrayList<T> @JvmOverloads constructor(
    private val linked: Boolean = false
) : ArrayList<T>(), Parcelable {

    /** Copies the given elements into a new, unlinked list. */
    constructor(collection: Collection<T>) : this(false) {
        addAll(collection)
    }

    interface Callback : DataSourceListCallback

    /** Element of a linked list: knows its neighbours. */
    interface ListInfo<T> {
        var prevItem: T?
        var nextItem: T?
    }

    private var callbacks = CopyOnWriteArrayList<Callback>()

    /** Adds the callback unless it is already registered; callbacks are held strongly. */
    fun addCallback(callback: Callback) {
        callbacks.addIfAbsent(callback)
    }

    fun removeCallback(callback: Callback) {
        callbacks.remove(callback)
    }

    /** Replaces the whole content with the given elements. */
    fun set(list: Collection<T>) {
        val copy = ArrayList(list)
        super.clear()
        super.addAll(copy)
        changed { it.listInvalid(this) }
    }

    override fun add(element: T): Boolean {
        super.add(element)
        changed { it.listItemAdded(this, size - 1) }
        return true
    }

    override fun add(index: Int, element: T) {
        super.add(index, element)
        changed { it.listItemAdded(this, index) }
    }

    override fun addAll(elements: Collection<T>): Boolean {
        val from = size
        return super.addAll(elements).also { if (it) changed { cb -> cb.listItemsAdded(this, from, size) } }
    }

    override fun addAll(index: Int, elements: Collection<T>): Boolean {
        val count = elements.size
        return super.addAll(index, elements).also { if (it) changed { cb -> cb.listItemsAdded(this, index, index + count) } }
    }

    override fun set(index: Int, element: T): T {
        val old = super.set(index, element)
        changed { it.listItemChanged(this, index) }
        return old
    }

    /** Swaps the elements at [a] and [b]. */
    fun swap(a: Int, b: Int) {
        val element = super.set(a, get(b))
        super.set(b, element)
        changed { it.listInvalid(this) }
    }

    override fun removeAt(index: Int): T {
        callbacks.forEach { it.beforeListItemRemoved(this, index) }
        val old = super.removeAt(index)
        changed { it.listItemRemoved(this, index) }
        return old
    }

    override fun remove(element: T): Boolean {
        val index = indexOf(element)
        if (index < 0) return false
        removeAt(index)
        return true
    }

    override fun removeRange(fromIndex: Int, toIndex: Int) {
        if (fromIndex >= toIndex) return
        callbacks.forEach { it.beforeListItemsRemoved(this, fromIndex, toIndex) }
        super.removeRange(fromIndex, toIndex)
        changed { it.listItemsRemoved(this, fromIndex, toIndex) }
    }

    override fun clear() = removeRange(0, size)

    override fun removeAll(elements: Collection<T>): Boolean =
        super.removeAll(elements.toSet()).also { if (it) changed { cb -> cb.listInvalid(this) } }

    override fun retainAll(elements: Collection<T>): Boolean =
        super.retainAll(elements.toSet()).also { if (it) changed { cb -> cb.listInvalid(this) } }

    override fun removeIf(filter: Predicate<in T>): Boolean =
        super.removeIf(filter).also { if (it) changed { cb -> cb.listInvalid(this) } }

    private inline fun changed(notify: (Callback) -> Unit) {
        if (linked) relink()
        callbacks.forEach(notify)
    }

    @Suppress("UNCHECKED_CAST")
    private fun relink() {
        for (i in indices) {
            (get(i) as ListInfo<T>).apply {
                prevItem = getOrNull(i - 1)
                nextItem = getOrNull(i + 1)
            }
        }
    }

    /** A clone shares the elements but none of the callbacks. */
    override fun clone(): Any = (super.clone() as DataSourceArrayList<*>).also {
        it.callbacks = CopyOnWriteArrayList()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (linked) 1 else 0)
        dest.writeList(this)
    }

    companion object {
        @JvmField
        val CREATOR = creator { DataSourceArrayList<Any?>(it) }

        /** Parcel creator for a list type made by [create] from the linked flag. */
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        internal fun <L : DataSourceArrayList<Any?>> creator(create: (Boolean) -> L) =
            object : Parcelable.ClassLoaderCreator<L> {
                override fun createFromParcel(source: Parcel, loader: ClassLoader?): L =
                    create(source.readInt() == 1).also {
                        source.readList(it, loader ?: DataSourceArrayList::class.java.classLoader)
                    }

                override fun createFromParcel(source: Parcel): L = createFromParcel(source, null)

                override fun newArray(size: Int): Array<L?> =
                    arrayOfNulls<DataSourceArrayList<*>>(size) as Array<L?>
            }
    }
}
