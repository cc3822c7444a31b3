package ly.img.android.opengl.textures

import android.graphics.RectF

/**
 * Mip levels in one atlas texture, sampled by programs through `virtualMipMap2D`: level 0 in the
 * left half, each smaller level stacked in the right half, all with [offset] pixels around them.
 */
class GlVirtualMipMapTexture : GlFrameBufferTexture() {

    /** Free pixels around every level, so filtering never reads a neighbouring level. */
    val offset: Int = LEVEL_PADDING

    var lodCount: Int = 1
        private set

    /** x, y, width, height of each level in texture pixels, y counted from the first row. */
    val lodRectValues = IntArray(MAX_LOD_COUNT * 4)

    /** Draws [source] as level 0 of [width] x [height] pixels and its halvings as up to [levels] levels. */
    @JvmOverloads
    fun setSource(source: GlTexture, width: Int, height: Int, levels: Int = MAX_LOD_COUNT) {
        val pad = offset
        val atlasWidth = 2 * (width + 2 * pad)
        val atlasHeight = height + 2 * pad
        lodRectValues.fill(0)
        setLevel(0, pad, pad, width, height)
        var count = 1
        var y = pad
        while (count < levels.coerceAtMost(MAX_LOD_COUNT)) {
            val levelWidth = width shr count
            val levelHeight = height shr count
            if (levelWidth < 1 || levelHeight < 1 || y + levelHeight + pad > atlasHeight) break
            setLevel(count, width + 3 * pad, y, levelWidth, levelHeight)
            y += levelHeight + 2 * pad
            count++
        }
        lodCount = count

        changeSize(atlasWidth, atlasHeight)
        startRecord(true)
        val viewport = RectF(0f, 0f, atlasWidth.toFloat(), atlasHeight.toFloat())
        val level = RectF()
        copyProgram.setProgramConfig(source.isExternalTexture())
        // The shared rect may still sample the part of another copy: each level takes all of the source.
        copyRect.setTexture(RectF(0f, 1f, 1f, 0f), 1, 1)
        for (i in 0 until count) {
            val x = lodRectValues[i * 4]
            val rowsFromBottom = lodRectValues[i * 4 + 1]
            val w = lodRectValues[i * 4 + 2]
            val h = lodRectValues[i * 4 + 3]
            // The viewport runs top down, the level rects count rows from the bottom.
            level.set(x.toFloat(), (atlasHeight - rowsFromBottom - h).toFloat(), (x + w).toFloat(), (atlasHeight - rowsFromBottom).toFloat())
            copyRect.setShape(level, null, viewport)
            copyRect.enable(copyProgram)
            copyProgram.setUniformImage(source)
            copyRect.draw()
            copyRect.disable()
        }
        stopRecord()
    }

    private fun setLevel(index: Int, x: Int, y: Int, width: Int, height: Int) {
        lodRectValues[index * 4] = x
        lodRectValues[index * 4 + 1] = y
        lodRectValues[index * 4 + 2] = width
        lodRectValues[index * 4 + 3] = height
    }

    companion object {
        /** The size of the lod rect array that programs declare. */
        const val MAX_LOD_COUNT = 8
        const val LEVEL_PADDING = 2
    }
}
