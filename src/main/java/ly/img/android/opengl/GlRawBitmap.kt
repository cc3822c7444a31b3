package ly.img.android.opengl

/** Read-back pixels that convert to the ARGB ints of an Android bitmap. */
class GlRawBitmap(width: Int, height: Int) : GlRawTextureData(width, height) {

    /** Writes the pixels top row first as ARGB into [argb], which holds width * height ints. */
    fun copyToBitmapBuffer(argb: IntArray) {
        for (y in 0 until height) {
            // GL rows run bottom up.
            val source = (height - 1 - y) * width * 4
            for (x in 0 until width) {
                val i = source + x * 4
                val r = buffer.get(i).toInt() and 0xff
                val g = buffer.get(i + 1).toInt() and 0xff
                val b = buffer.get(i + 2).toInt() and 0xff
                val a = buffer.get(i + 3).toInt() and 0xff
                argb[y * width + x] = (a shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
    }
}
