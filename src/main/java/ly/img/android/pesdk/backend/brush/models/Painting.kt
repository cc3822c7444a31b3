package ly.img.android.pesdk.backend.brush.models

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.Revertible
import java.util.concurrent.locks.ReentrantLock

/**
 * The strokes painted with the brush tool, in order. Readers on other threads hold
 * [paintChunks]' lock while they go through the list.
 */
class Painting() : Parcelable, Revertible {

    /** A list of strokes that is locked while read or changed. */
    class PaintChunkList : ArrayList<PaintChunk>() {
        private val lock = ReentrantLock()
        fun lock() = lock.lock()
        fun unlock() = lock.unlock()
    }

    val paintChunks = PaintChunkList()

    private constructor(parcel: Parcel) : this() {
        @Suppress("DEPRECATION")
        parcel.readList(paintChunks, PaintChunk::class.java.classLoader)
    }

    /** Adds a stroke; points may still be added to it. */
    fun addPaintChunk(chunk: PaintChunk) = changeChunks { add(chunk) }

    fun clear() = changeChunks { clear() }

    /** The strokes as they are now; only the last one may still grow, so that one is copied. */
    override fun createSaveState(): Any {
        paintChunks.lock()
        try {
            return ArrayList<PaintChunk>(paintChunks).apply { if (isNotEmpty()) add(removeAt(lastIndex).copy()) }
        } finally {
            paintChunks.unlock()
        }
    }

    override fun revertState(saveState: Any?) {
        val chunks = (saveState as? List<*>)?.filterIsInstance<PaintChunk>() ?: emptyList()
        changeChunks {
            clear()
            addAll(chunks)
        }
    }

    private inline fun changeChunks(change: PaintChunkList.() -> Unit) {
        paintChunks.lock()
        try {
            paintChunks.change()
        } finally {
            paintChunks.unlock()
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        paintChunks.lock()
        try {
            dest.writeList(paintChunks)
        } finally {
            paintChunks.unlock()
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Painting> {
            override fun createFromParcel(source: Parcel) = Painting(source)
            override fun newArray(size: Int) = arrayOfNulls<Painting>(size)
        }
    }
}
