/*
 * Samples one texture over a shape, unchanged: the vertex shader passes positions and texture
 * coordinates through, and the fragment shader reads u_image. setUniformImage caches the sampler
 * location and binds the texture to unit 0, and onHandlesInvalid clears that cache.
 */
package ly.img.android.opengl.programs

import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlFragmentShader
import ly.img.android.opengl.canvas.GlProgram
import ly.img.android.opengl.canvas.GlVertexShader
import ly.img.android.opengl.textures.GlTexture

/** Draws a texture onto a shape as it is. */
class GlProgramShapeDraw : GlProgram(
    GlVertexShader(
        "attribute vec4 a_position;\n" +
            "attribute vec4 a_texCoord;\n" +
            "varying highp vec2 v_texCoord;\n" +
            "void main() {\n" +
            "    gl_Position = a_position;\n" +
            "    v_texCoord = a_texCoord.xy;\n" +
            "}"
    ),
    GlFragmentShader(
        "precision mediump float;\n" +
            "uniform #INPUT_TYPE u_image;\n" +
            "varying highp vec2 v_texCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(u_image, v_texCoord);\n" +
            "}"
    )
) {
    /**
     * Location of u_image; -1 means it has not been looked up yet.
     */
    private var imageHandle = -1

    fun setUniformImage(texture: GlTexture) {
        if (imageHandle == -1) imageHandle = getUniform("u_image")
        texture.bindTexture(imageHandle, GLES20.GL_TEXTURE0)
    }

    /**
     * The cached location no longer holds, so the next setUniformImage looks it up again.
     */
    override fun onHandlesInvalid() {
        imageHandle = -1
    }
}
