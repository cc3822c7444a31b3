/*
 * Holds the point-sprite brush shader and sets its uniforms. Each vertex is drawn as a square
 * point u_brushSize pixels wide. The fragment shader multiplies the texture's alpha by u_stepAlpha
 * and outputs premultiplied color: with color (1,0,0,0.5), texture alpha 1 and step 0.5, a
 * fragment is (0.25,0,0,0.25). Each setter looks up its uniform location on first use and caches
 * it, with -1 meaning it has not been looked up yet.
 */
package ly.img.android.pesdk.backend.opengl.programs

import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlFragmentShader
import ly.img.android.opengl.canvas.GlProgram
import ly.img.android.opengl.canvas.GlVertexShader
import ly.img.android.opengl.textures.GlTexture

/**
 * Stamps brush dabs: each a_position is drawn as a point sprite of u_brushSize pixels showing the
 * brush face, in u_color, with u_stepAlpha coverage per dab.
 */
class GlProgramBrushDraw : GlProgram(
    GlVertexShader(
        "attribute vec4 a_position;\n" +
            "uniform float u_brushSize;\n" +
            "void main() {\n" +
            "    gl_Position = a_position;\n" +
            "    gl_PointSize = u_brushSize;\n" +
            "}"
    ),
    GlFragmentShader(
        "precision mediump float;\n" +
            "uniform sampler2D u_image;\n" +
            "uniform float u_stepAlpha;\n" +
            "uniform vec4 u_color;\n" +
            "void main() {\n" +
            "    float coverage = texture2D(u_image, gl_PointCoord).a * u_stepAlpha;\n" +
            "    gl_FragColor = vec4(u_color.rgb * u_color.a, u_color.a) * coverage;\n" +
            "}"
    )
) {
    private var imageHandle = -1
    private var stepAlphaHandle = -1
    private var brushSizeHandle = -1
    private var colorHandle = -1

    fun setUniformImage(texture: GlTexture?) {
        if (imageHandle == -1) imageHandle = getUniform("u_image")
        // A null texture leaves the sampler binding as it was; otherwise the texture goes to unit
        // 0.
        texture?.bindTexture(imageHandle, GLES20.GL_TEXTURE0)
    }

    fun setUniformStepAlpha(alpha: Float) {
        if (stepAlphaHandle == -1) stepAlphaHandle = getUniform("u_stepAlpha")
        // glUniform writes to the program currently in use, so this program must be in use before
        // any setter is called.
        GLES20.glUniform1f(stepAlphaHandle, alpha)
    }

    /** The dab diameter in pixels of the target. */
    fun setUniformBrushSize(size: Float) {
        if (brushSizeHandle == -1) brushSizeHandle = getUniform("u_brushSize")
        GLES20.glUniform1f(brushSizeHandle, size)
    }

    /** The straight (not premultiplied) brush color, each channel 0..1. */
    fun setUniformColor(red: Float, green: Float, blue: Float, alpha: Float) {
        if (colorHandle == -1) colorHandle = getUniform("u_color")
        GLES20.glUniform4f(colorHandle, red, green, blue, alpha)
    }

    /**
     * Resetting to -1 makes every setter query its uniform location again on its next call.
     */
    override fun onHandlesInvalid() {
        imageHandle = -1
        stepAlphaHandle = -1
        brushSizeHandle = -1
        colorHandle = -1
    }
}
