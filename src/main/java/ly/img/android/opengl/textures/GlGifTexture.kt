/*
 * Shows a GIF decoded from a stream as a 2D GL texture, picking the visible frame by time instead
 * of by the decoder's own playback. setInputStream builds a timeline from each frame's start time
 * to its index. setTime looks up a frame in that timeline and seeks the decoder to it.
 * updateTexture then copies the current frame into GPU memory, retrying when memory runs out. A
 * fair read-write lock lets setTime and updateTexture run together, while loading or releasing a
 * GIF takes exclusive access.
 */
package ly.img.android.opengl.textures

import android.opengl.GLES20
import android.util.Log

import java.io.InputStream
import java.util.TreeMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.utils.ThreadUtils

import pl.droidsonroids.gif.GifOptions
import pl.droidsonroids.gif.GifTexImage2D
import pl.droidsonroids.gif.InputSource

/**
 * This GlTexture Wrapper for an InputStream of a GIF.
 * The Texture needs an update cycle where the values are read and copied into GPU memory.
 */
open class GlGifTexture : GlTexture(GLES20.GL_TEXTURE_2D), AsyncTextureInterface {

    override var textureWidth: Int = 1
    override var textureHeight: Int = 1

    protected var gifTexture: GifTexImage2D? = null
    protected var completeDuration: Long = 0
    /**
     * Maps each frame's cumulative start time to its frame index. For example, durations 100 and
     * 50 give {0→0, 100→1} with completeDuration 150.
     */
    protected val frameList = TreeMap<Long, Int>()

    // fair lock guarding the gif texture against concurrent reload and release
    private val readWriteLock: ReentrantReadWriteLock =
            ReentrantReadWriteLock(/* fair = */true)

    fun setInputStream(stream: InputStream) {
        readWriteLock.write {
            val oldTexture = gifTexture

            val texture = GifTexImage2D(InputSource.InputStreamSource(stream), GifOptions().also {
                it.setInIsOpaque(false)
                it.setInSampleSize(1)
            })
            texture.apply {
                // change the value to slow motion / playback the gif
                setSpeed(0.00001f)

                // the next bloc is for custom handling of the gif timing

                val childNum = numberOfFrames
                completeDuration = 0
                frameList.clear()

                for (child in 0 until childNum) {
                    // The key is the start time before this frame's duration is added, so the
                    // first frame is always at key 0.
                    frameList[completeDuration] = child
                    completeDuration += getFrameDuration(child)
                }
            }

            textureWidth = texture.width
            textureHeight = texture.height

            gifTexture = texture
            // The old decoder is recycled only after the new one is stored, still under the write
            // lock, so no reader can reach a recycled texture.
            oldTexture?.recycle()
        }
        // move to first frame after load
        setTime(0)
    }

    override fun onRelease() {
        super.onRelease()
        readWriteLock.write {
            gifTexture?.recycle()
            gifTexture = null
        }
    }

    fun setTime(time: Long, skipFirstFrame: Boolean = true) {
        readWriteLock.read {
            // Wraps the time into one loop of the GIF. With completeDuration 150, time 260 becomes
            // 110, floorKey gives 100 and so frame 1. When the total duration is 0, every time
            // maps to 0.
            val timeAsIndex = if (completeDuration > 0) time % completeDuration else 0
            frameList.floorKey(timeAsIndex)?.let { frame ->
                frameList[frame]?.let { index ->

                    // optionally show the second frame instead of the first one
                    val correctedIndex = if (skipFirstFrame && index == 0) 1.butMax(frameList.size - 1) else index
                    try {
                        // Seeking only when the index changes avoids decoding the same frame again
                        // on repeated calls with nearby times.
                        if (gifTexture?.currentFrameIndex != correctedIndex) {
                            gifTexture?.seekToFrame(correctedIndex)
                        }
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Returns false when no GIF is loaded, when the handle is -1 after attach, or when every
     * upload attempt ran out of memory.
     */
    override fun updateTexture(): Boolean {
        readWriteLock.read {
            val _gifTexture = gifTexture ?: return false

            var counter = 5

            attach()
            if (textureHandle == -1) {
                Log.e("Texture", "Error loading texture.")
                return false
            }
            var successful = false
            // Makes up to 5 rounds of 10 uploads each, 50 in all. After each out-of-memory upload,
            // the GL render thread, if one exists, is asked to free memory, and each failed round
            // is followed by a 1 ms sleep.
            while (counter-- > 0) {
                var poolAttempt = 10
                while (poolAttempt-- > 0) {
                    GLES20.glBindTexture(textureTarget, textureHandle)
                    _gifTexture.glTexImage2D(textureTarget, 0)
                    if (!GlObject.glIsOutOfMemory()) {
                        successful = true
                        break
                    }
                    ThreadUtils.getGlRenderIfExists()?.freeMemory()
                }
                if (successful) break
                Thread.sleep(1)
            }

            if (successful) {
                // Change listeners are notified only after a successful upload.
                textureChanged()
                return true
            }

            return false
        }
    }

    override fun bindTexture(slot: Int): Int =
            super.bindTexture(slot)

    override fun bindTexture(uniform: Int, slot: Int) {
        super.bindTexture(uniform, slot)
    }

    override fun isExternalTexture() = false

    override fun onAttach(handle: Int) {}


}
