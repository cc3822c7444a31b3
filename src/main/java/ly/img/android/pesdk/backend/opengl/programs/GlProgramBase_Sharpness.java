/*
 * Holds a GLSL program that sharpens or softens an image with a centre-plus-four-neighbour kernel,
 * plus setters that cache uniform locations on first use. A positive u_sharpness selects weights 5
 * for the centre and -1 for each neighbour; zero or negative selects 0.2 on all five taps, a plain
 * average. Both kernels sum to 1. The result is blended with the original by |u_sharpness| on
 * unpremultiplied colour before alpha is multiplied back in.
 */
package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

public abstract class GlProgramBase_Sharpness extends GlProgram {
    private int u_image_handle = -1;
    private int u_pixelDimension_handle = -1;
    private int u_sharpness_handle = -1;

    public GlProgramBase_Sharpness() {
        super(
            new GlVertexShader("attribute vec4 a_position;\nattribute vec4 a_texCoord;\n\nvarying highp vec2 v_texCoord;\n\nvoid main() {\n    gl_Position = a_position;\n    v_texCoord = a_texCoord.xy;\n}"),
            new GlFragmentShader("precision mediump float;\n\nvarying vec2 v_texCoord;\nuniform #INPUT_TYPE u_image;\n\nuniform vec2 u_pixelDimension;\nuniform float u_sharpness;\n\nconst float EPSILON = 0.000001;\n\n\nvoid main() {\n\n    vec4 color = clamp(texture2D(u_image, v_texCoord), 0.0, 1.0);\n\n    float factor        = mix(0.2, -1.0, float(u_sharpness > 0.0));\n    vec4 sharpenedColor = mix(0.2,  5.0, float(u_sharpness > 0.0)) * color;\n\n    sharpenedColor += factor * clamp(texture2D(u_image, v_texCoord + u_pixelDimension * vec2(-1.0,  0.0)), 0.0, 1.0);\n    sharpenedColor += factor * clamp(texture2D(u_image, v_texCoord + u_pixelDimension * vec2( 0.0, -1.0)), 0.0, 1.0);\n    sharpenedColor += factor * clamp(texture2D(u_image, v_texCoord + u_pixelDimension * vec2( 0.0,  1.0)), 0.0, 1.0);\n    sharpenedColor += factor * clamp(texture2D(u_image, v_texCoord + u_pixelDimension * vec2( 1.0,  0.0)), 0.0, 1.0);\n\n    color.rgb /= max(color.a, EPSILON); // unpremultiply\n    sharpenedColor.rgb /= max(sharpenedColor.a, EPSILON); // unpremultiply\n\n    sharpenedColor = clamp(sharpenedColor, 0.0, 1.0);\n\n    color = clamp(mix(color, sharpenedColor, abs(u_sharpness)), 0.0, 1.0);\n\n    color.rgb *= color.a; // Do premultiplie alpha\n\n    gl_FragColor = color;\n\n}"));
    }

    /**
     * Binds the source to texture unit 0 and points the sampler uniform at it.
     */
    public void setUniformImage(GlTexture image) {
        if (u_image_handle == -1) {
            u_image_handle = getUniform("u_image");
        }
        image.bindTexture(u_image_handle, GLES20.GL_TEXTURE0);
    }

    /**
     * Each neighbour tap lies one u_pixelDimension away, so (1/1000, 1/500) on a 1000 × 500 image
     * reads the directly adjacent texels.
     */
    public void setUniformPixelDimension(float v0, float v1) {
        if (u_pixelDimension_handle == -1) {
            u_pixelDimension_handle = getUniform("u_pixelDimension");
        }
        GLES20.glUniform2f(u_pixelDimension_handle, v0, v1);
    }

    public void setUniformPixelDimension(float[] values) {
        if (u_pixelDimension_handle == -1) {
            u_pixelDimension_handle = getUniform("u_pixelDimension");
        }
        GLES20.glUniform2fv(u_pixelDimension_handle, 1, values, 0);
    }

    /**
     * 0 leaves the image unchanged, 1 applies the full sharpen and -1 the full five-tap blur.
     * Magnitudes above 1 extrapolate past the kernel result before the final clamp to 0..1.
     */
    public void setUniformSharpness(float sharpness) {
        if (u_sharpness_handle == -1) {
            u_sharpness_handle = getUniform("u_sharpness");
        }
        GLES20.glUniform1f(u_sharpness_handle, sharpness);
    }

    /**
     * Resetting to -1 forces fresh lookups on the next setter calls.
     */
    @Override
    public void onHandlesInvalid() {
        u_image_handle = -1;
        u_pixelDimension_handle = -1;
        u_sharpness_handle = -1;
    }
}
