package ly.img.android.pesdk.backend.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * <p><b>Class is automatic generated.</b></p>
 * Base shader program that applies a color matrix and a color offset to a texture.
 */
public abstract class GlProgramBase_FrameOpacity extends GlProgram {

    /**
     * -1 means not yet looked up. Each setter resolves its handle on first use and keeps it until
     * onHandlesInvalid.
     */
    private int u_colorOffset_handle = -1;

    private int u_image_handle = -1;

    private int u_colorMatrix_handle = -1;

    public GlProgramBase_FrameOpacity() {
        // The fragment shader unpremultiplies, applies color * matrix + offset, clamps to 0..1,
        // then premultiplies by the new alpha, so output rgb never exceeds alpha. Example: (0.4,
        // 0.2, 0.1, 0.5) becomes (0.8, 0.4, 0.2, 0.5); with an identity matrix and zero offset it
        // is premultiplied back to the input.
        super(new GlVertexShader("attribute vec4 a_position;\nattribute vec4 a_texCoord;\nattribute vec4 a_backgroundTexCoord;\n\nvarying vec2 v_texCoord;\nvarying vec2 v_backgroundTexCoord;\n\nvoid main() {\n    gl_Position = a_position;\n    v_texCoord = a_texCoord.xy;\n    v_backgroundTexCoord = a_backgroundTexCoord.xy;\n}"),
                new GlFragmentShader("precision mediump float;\n\nuniform mediump #INPUT_TYPE u_image;\nuniform mat4 u_colorMatrix;\nuniform vec4 u_colorOffset;\n\nvarying vec2 v_texCoord;\n\nvoid main() {\n    vec4 color = texture2D(u_image, v_texCoord);\n\n    color.rgb /= color.a; // Undo premultiply alpha\n\n    // Apply Color Matrix\n    color = clamp(color * u_colorMatrix + u_colorOffset, 0.0, 1.0);\n\n    color.rgb *= color.a; // Do premultiply alpha\n\n    gl_FragColor = color;\n}"));
    }

    /**
     * Set the value of uniform colorOffset.
     * This uniform is of type vec4
     *
     * @param x The x value.
     * @param y The y value.
     * @param z The z value.
     * @param w The w value.
     */
    public void setUniformColorOffset(float x, float y, float z, float w) {
        if (u_colorOffset_handle == -1) {
            u_colorOffset_handle = getUniform("u_colorOffset");
        }
        GLES20.glUniform4f(u_colorOffset_handle, x, y, z, w);
    }

    /**
     * Set the value of uniform colorOffset.
     * This uniform is of type vec4
     *
     * @param xyzw A Float array with at least 4 elements, where the first 4 elements gets uploaded.
     */
    public void setUniformColorOffset(float[] xyzw) {
        if (u_colorOffset_handle == -1) {
            u_colorOffset_handle = getUniform("u_colorOffset");
        }
        // Uploads one vec4 starting at index 0. Entries past index 3 are ignored.
        GLES20.glUniform4fv(u_colorOffset_handle, 1, xyzw, 0);
    }

    /**
     * Set the texture uniform image.
     * The sampler type of this uniform is given by #INPUT_TYPE.
     *
     * @param texture A GlTexture that gets bind to the uniform. The texture gets bind to the GL_TEXTURE0 texture unit.
     */
    public void setUniformImage(GlTexture texture) {
        if (u_image_handle == -1) {
            u_image_handle = getUniform("u_image");
        }
        // Always uses unit GL_TEXTURE0, the only sampler in this program.
        texture.bindTexture(u_image_handle, GLES20.GL_TEXTURE0);
    }

    /**
     * Set the value of uniform colorMatrix.
     * This uniform is of type mat4
     *
     * @param mat4 A float array, where the first 16 float values are uploaded.
     */
    public void setUniformColorMatrix(float[] mat4) {
        if (u_colorMatrix_handle == -1) {
            u_colorMatrix_handle = getUniform("u_colorMatrix");
        }
        // transpose is false, so the array is read column-major. Since the shader multiplies color
        // * matrix, output red is dot(color, mat4[0..3]).
        GLES20.glUniformMatrix4fv(u_colorMatrix_handle, 1, false, mat4, 0);
    }

    /**
     * Resets all uniform handles once they become invalid.
     */
    @Override
    public void onHandlesInvalid() {
        // Forces every setter to query its location again on its next call.
        u_colorOffset_handle = -1;
        u_image_handle = -1;
        u_colorMatrix_handle = -1;
    }
}
