package ly.img.android.pesdk.backend.programs

import android.graphics.ColorMatrix

class GlProgramFrameOpacity : GlProgramBase_FrameOpacity() {
    private val colorMatrix = FloatArray(16)
    private val colorOffset = FloatArray(4)

    /** Applies an Android 4x5 color matrix; null keeps the colors. */
    fun setAndroidColorMatrix(matrix: ColorMatrix?) {
        convertColorMatrix(matrix, colorMatrix, colorOffset)
        setUniformColorMatrix(colorMatrix)
        setUniformColorOffset(colorOffset)
    }
}
