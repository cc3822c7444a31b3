package ly.img.android.opengl.canvas

import android.opengl.GLES20
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import ly.img.android.opengl.egl.GLThread

/**
 * Base of everything that owns GL resources. Objects are tracked weakly: when the GL context goes
 * away each gets [onRelease], when a new context starts each alive one gets [onRebound].
 */
abstract class GlObject {

    init {
        objects.add(this)
    }

    /** Frees the GL resources of this object; runs on the GL thread with the context current. */
    protected abstract fun onRelease()

    /** The object lives on in a new GL context: its old handles are gone. */
    open fun onRebound() {}

    /** Frees the GL resources now (on the GL thread) and stops tracking this object. */
    fun releaseGlContext() {
        objects.remove(this)
        synchronized(collected) { collected.removeAll { it.get() === this } }
        val thread = GLThread.getIfExists()
        if (thread == null || thread.isCurrentThread) {
            onRelease()
        } else {
            thread.queueEvent { onRelease() }
        }
    }

    /**
     * Lets the handles in [handles] be deleted by [delete] on the GL thread once this object is
     * garbage collected without [releaseGlContext].
     */
    protected fun deleteWhenCollected(handles: IntArray, delete: (IntArray) -> Unit) {
        synchronized(collected) {
            collected.add(CollectedHandles(this, handles, delete))
        }
        // New objects are made on the GL thread, a good moment to free what was collected.
        if (GLThread.getIfExists()?.isCurrentThread == true) deleteCollectedHandles()
    }

    private class CollectedHandles(
        owner: GlObject,
        val handles: IntArray,
        val delete: (IntArray) -> Unit
    ) : WeakReference<GlObject>(owner, referenceQueue)

    companion object {
        private val objects: MutableSet<GlObject> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))
        private val referenceQueue = ReferenceQueue<GlObject>()
        private val collected = HashSet<CollectedHandles>()

        /** True if the last GL call ran out of memory; clears the GL error flag. */
        @JvmStatic
        fun glIsOutOfMemory(): Boolean = GLES20.glGetError() == GLES20.GL_OUT_OF_MEMORY

        /** Runs [runnable] on the shared GL render thread, at once if called from it. */
        @JvmStatic
        fun runWithGlContext(runnable: Runnable) {
            val thread = GLThread.obtain()
            if (thread.isCurrentThread) runnable.run() else thread.queueEvent(runnable)
        }

        private fun snapshot(): List<GlObject> = synchronized(objects) { objects.toList() }

        /** Called by the GL thread just before its context is destroyed. */
        internal fun onContextDestroyed() {
            snapshot().forEach { it.onRelease() }
            synchronized(collected) { collected.clear() }
        }

        /** Called by the GL thread after a new context became current. */
        internal fun onContextCreated() {
            snapshot().forEach { it.onRebound() }
        }

        /** Deletes the handles of objects that were collected; GL thread only. */
        internal fun deleteCollectedHandles() {
            while (true) {
                val ref = referenceQueue.poll() as? CollectedHandles ?: break
                val known = synchronized(collected) { collected.remove(ref) }
                if (known) ref.delete(ref.handles)
            }
        }
    }
}
