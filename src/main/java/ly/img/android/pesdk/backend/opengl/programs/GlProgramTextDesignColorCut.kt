package ly.img.android.pesdk.backend.opengl.programs

import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlFragmentShader
import ly.img.android.opengl.canvas.GlProgram
import ly.img.android.opengl.canvas.GlVertexShader

/**
 * Fills a shape with one color, except where its background coordinate lies inside 0..1: the
 * padding block of an inverted text design with the text area cut out.
 */
class GlProgramTextDesignColorCut : GlProgram(
    GlVertexShader(
        "attribute vec4 a_position;\n" +
            "attribute vec4 a_backgroundTexCoord;\n" +
            "varying vec2 v_backgroundTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = a_position;\n" +
            "    v_backgroundTexCoord = a_backgroundTexCoord.xy;\n" +
            "}"
    ),
    GlFragmentShader(
        "precision mediump float;\n" +
            "uniform vec4 u_background_color;\n" +
            "varying vec2 v_backgroundTexCoord;\n" +
            "void main() {\n" +
            "    vec2 c = v_backgroundTexCoord;\n" +
            "    float inside = float(c.x >= 0.0 && c.y >= 0.0 && c.x <= 1.0 && c.y <= 1.0);\n" +
            "    vec4 color = vec4(u_background_color.rgb * u_background_color.a, u_background_color.a);\n" +
            "    gl_FragColor = color * (1.0 - inside);\n" +
            "}"
    )
) {
    private var colorHandle = -1

    /** The straight (not premultiplied) color, each channel 0..1. */
    fun setUniformBackground_color(red: Float, green: Float, blue: Float, alpha: Float) {
        if (colorHandle == -1) colorHandle = getUniform("u_background_color")
        GLES20.glUniform4f(colorHandle, red, green, blue, alpha)
    }

    override fun onHandlesInvalid() {
        colorHandle = -1
    }
}
