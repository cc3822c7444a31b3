/*
 * Renders a round, soft-edged brush tip over the quad. Each fragment's distance from the quad
 * center is scaled so the inscribed circle's edge is 1, and alpha falls from 1 to 0 between the
 * hardness and that edge. The color comes out premultiplied by its alpha. Both setters look up
 * their uniform location on first use and cache it until onHandlesInvalid clears the cache.
 */
package ly.img.android.pesdk.backend.opengl.programs

import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlFragmentShader
import ly.img.android.opengl.canvas.GlProgram
import ly.img.android.opengl.canvas.GlVertexShader

/**
 * Draws a round brush face over the viewport: full u_color inside u_hardness of the radius,
 * fading to transparent at the edge.
 */
class GlProgramBrushRadialBrushFace : GlProgram(
    GlVertexShader(
        "attribute vec4 a_position;\n" +
            "attribute vec4 a_texCoord;\n" +
            "varying vec2 v_texCoord;\n" +
            "void main() {\n" +
            "    gl_Position = a_position;\n" +
            "    v_texCoord = a_texCoord.xy;\n" +
            "}"
    ),
    GlFragmentShader(
        "precision mediump float;\n" +
            "uniform float u_hardness;\n" +
            "uniform vec4 u_color;\n" +
            "varying vec2 v_texCoord;\n" +
            "void main() {\n" +
            "    float distanceToCenter = distance(v_texCoord, vec2(0.5)) * 2.0;\n" +
            "    float alpha = 1.0 - smoothstep(min(u_hardness, 0.999), 1.0, distanceToCenter);\n" +
            "    gl_FragColor = vec4(u_color.rgb * u_color.a, u_color.a) * alpha;\n" +
            "}"
    )
) {
    private var hardnessHandle = -1
    private var colorHandle = -1

    /** The part of the radius, 0..1, that is fully covered. */
    fun setUniformHardness(hardness: Float) {
        // -1 means the location is not looked up yet. glUniform writes to the program currently in
        // use, so bind the program before calling this.
        if (hardnessHandle == -1) hardnessHandle = getUniform("u_hardness")
        // Example: hardness 0.5 at a fragment three quarters of the way to the edge gives 1 -
        // smoothstep(0.5, 1, 0.75) = 0.5 alpha. The shader caps hardness at 0.999 so the two
        // smoothstep edges never meet.
        GLES20.glUniform1f(hardnessHandle, hardness)
    }

    fun setUniformColor(red: Float, green: Float, blue: Float, alpha: Float) {
        if (colorHandle == -1) colorHandle = getUniform("u_color")
        GLES20.glUniform4f(colorHandle, red, green, blue, alpha)
    }

    /**
     * Both setters look their locations up again on their next call.
     */
    override fun onHandlesInvalid() {
        hardnessHandle = -1
        colorHandle = -1
    }
}
