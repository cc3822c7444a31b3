/*
 * Builds a GL program that sharpens an image's mid-tones. The fragment shader averages each pixel
 * with its eight neighbours and adds back the scaled difference, brightens the mid-tones, then
 * applies a colour matrix and an offset. Each setter looks up its uniform location by name through
 * getUniform on first use, caches it in a handle field, and uploads the value with the matching
 * GLES20 call. GLES20 uniform calls act on the program currently in use, so this program must be
 * in use when a setter runs. onHandlesInvalid resets every cached handle to -1, so the next setter
 * call fetches the location again.
 */
package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * GL-Program base: <br/>
 * ProgramName:    <code>Clarity</code> <br/>
 * <br/>
 * Uniforms:
 * <ul>
 * <li> <code>sampler2D</code> <em>u_image</em> </li>
 * <li> <code>float</code> <em>u_clarity</em> </li>
 * <li> <code>vec2</code> <em>u_pixelDimension</em> </li>
 * <li> <code>vec4</code> <em>u_colorOffset</em> </li>
 * <li> <code>mat4</code> <em>u_colorMatrix</em> </li>
 * </ul>
 */
public abstract class GlProgramBase_Clarity extends GlProgram {
    /**
     * -1 marks a location that has not been fetched yet. Every handle field uses this value, and
     * onHandlesInvalid restores it.
     */
    private int u_image_handle = -1;
    private int u_clarity_handle = -1;
    private int u_pixelDimension_handle = -1;
    private int u_colorOffset_handle = -1;
    private int u_colorMatrix_handle = -1;
    public GlProgramBase_Clarity() {
        // The shader averages nine samples and undoes premultiplied alpha on both the pixel and
        // the average. It weights the effect by a mid-tone factor derived from the gray value,
        // which is clamped to 0.111111..0.999999. The sharpening term (color - mergedColor) *
        // u_clarity * 3.7 * factor is clamped to 0..10 before it is added, so it can only raise
        // channels. The exposure step multiplies RGB by pow(2.0, u_clarity * 0.27 * factor);
        // u_clarity 1.0 with factor 1.0 gives a gain of about 1.21. The result is premultiplied
        // again before output.
        super(
        new GlVertexShader("attribute vec4 a_position;\n" +
        "attribute vec4 a_texCoord;\n" +
        "\n" +
        "varying highp vec2 v_texCoord;\n" +
        "\n" +
        "void main() {\n" +
        "    gl_Position = a_position;\n" +
        "    v_texCoord = a_texCoord.xy;\n" +
        "}"),
        new GlFragmentShader("precision mediump float;\n" +
        "\n" +
        "// Input Image with config WRAP_S and WRAP_T: CLAMP_TO_EDGE\n" +
        "uniform #INPUT_TYPE u_image;\n" +
        "\n" +
        "// Size of one pixel == vec2(1.0 / u_image.width, 1.0 / u_image.height)\n" +
        "uniform vec2 u_pixelDimension;\n" +
        "\n" +
        "// Range (-1.0 - 1.0)\n" +
        "uniform float u_clarity;\n" +
        "\n" +
        "varying vec2 v_texCoord;\n" +
        "\n" +
        "uniform mat4 u_colorMatrix;\n" +
        "uniform vec4 u_colorOffset;\n" +
        "\n" +
        "const float EPSILON = 0.000001;\n" +
        "\n" +
        "void main() {\n" +
        "    vec4 color = texture2D(u_image, v_texCoord);\n" +
        "\n" +
        "    vec4 mergedColor = color;\n" +
        "    mergedColor += texture2D(u_image, v_texCoord + vec2(-u_pixelDimension.x, -u_pixelDimension.y));\n" +
        "    mergedColor += texture2D(u_image, v_texCoord + vec2(-u_pixelDimension.x,                 0.0));\n" +
        "    mergedColor += texture2D(u_image, v_texCoord + vec2(-u_pixelDimension.x,  u_pixelDimension.y));\n" +
        "\n" +
        "    mergedColor += texture2D(u_image, v_texCoord + vec2(                0.0, -u_pixelDimension.y));\n" +
        "    mergedColor += texture2D(u_image, v_texCoord + vec2(                0.0,  u_pixelDimension.y));\n" +
        "\n" +
        "    mergedColor += texture2D(u_image, v_texCoord + vec2( u_pixelDimension.x, -u_pixelDimension.y));\n" +
        "    mergedColor += texture2D(u_image, v_texCoord + vec2( u_pixelDimension.x,                 0.0));\n" +
        "    mergedColor += texture2D(u_image, v_texCoord + vec2( u_pixelDimension.x,  u_pixelDimension.y));\n" +
        "\n" +
        "    mergedColor /= 9.0;\n" +
        "\n" +
        "    color.rgb /= max(color.a, EPSILON);       // Revert premultiplied alpha\n" +
        "    mergedColor.rgb /= max(mergedColor.a, EPSILON); // Revert premultiplied alpha\n" +
        "\n" +
        "    float grayValue = clamp(color.r * 0.3 + color.g * 0.59 + color.b * 0.11, 0.111111, 0.999999);\n" +
        "    // 1.0 and 0.0 result in white not black, therefore we clamp\n" +
        "\n" +
        "    // Here we create a function that will map values below 0.1 to 0. Values above 0.2 will be mapped to 1,\n" +
        "    // and for values between 0.1 and 0.2 it will produce a gradient.\n" +
        "    // The funtion is mirror at 0.5, meaning values between 0.8 and 0.9 will result in a decending gradient.\n" +
        "    // And values above 0.9 will be mapped to 0.\n" +
        "    float frequenceFactor = min(smoothstep(1.0 - grayValue, 0.0, 0.11), smoothstep(grayValue, 0.0, 0.11));\n" +
        "\n" +
        "    // here we apply the high pass filter. Its strength is determined by the uniform ,\n" +
        "    // and the frequence factor. That means the only the mid tones are affected by this filter.\n" +
        "    // Clarity input is ranging from -1 to 1. But we want to strengthen the effect.\n" +
        "    // Therefore we see this little magic number '3.7'.\n" +
        "    color = clamp(color + clamp((color - mergedColor) * u_clarity * 3.7 * frequenceFactor, 0.0, 10.0), 0.0, 1.0);\n" +
        "\n" +
        "    // apply exposure but only to the mid tones.\n" +
        "    color.rgb = color.rgb * pow(2.0, u_clarity * 0.27 * frequenceFactor);\n" +
        "\n" +
        "    // apply contrast and desaturation matrix\n" +
        "\n" +
        "\n" +
        "    color = clamp(color * u_colorMatrix + u_colorOffset, 0.0, 1.0);\n" +
        "\n" +
        "    color.rgb *= color.a; // Do premultiplie alpha\n" +
        "\n" +
        "    gl_FragColor = clamp(color, 0.0, 1.0);\n" +
        "}"));
    }

    /**
     * Passes the cached sampler location and texture unit 0 to the texture's bindTexture, so the
     * image is expected on unit 0.
     */
    public void setUniformImage(GlTexture texture) {
        if(u_image_handle == -1) {
            u_image_handle = getUniform("u_image");
        }
        texture.bindTexture(u_image_handle, GLES20.GL_TEXTURE0);
    }

    /**
     * Uploaded unchanged; the shader documents a range of -1 to 1. A value of 0 zeroes the
     * sharpening term and makes the exposure gain exactly 1.
     */
    public void setUniformClarity(float v) {
        if(u_clarity_handle == -1) {
            u_clarity_handle = getUniform("u_clarity");
        }
        GLES20.glUniform1f(u_clarity_handle, v);
    }

    /**
     * w and h are the size of one texel in texture coordinates, 1/width and 1/height; a 1000 x 500
     * image gives 0.001 and 0.002. Larger values spread the nine averaged samples further apart.
     */
    public void setUniformPixelDimension(float w, float h) {
        if(u_pixelDimension_handle == -1) {
            u_pixelDimension_handle = getUniform("u_pixelDimension");
        }
        GLES20.glUniform2f(u_pixelDimension_handle, w, h);
    }

    /**
     * Array form of the same upload; reads two floats starting at index 0 of vec2.
     */
    public void setUniformPixelDimension(float[] vec2) {
        if(u_pixelDimension_handle == -1) {
            u_pixelDimension_handle = getUniform("u_pixelDimension");
        }
        GLES20.glUniform2fv(u_pixelDimension_handle, 1, vec2, 0);
    }

    /**
     * Added to the colour after the matrix multiply and before the 0..1 clamp, so each component
     * shifts R, G, B or A directly.
     */
    public void setUniformColorOffset(float x, float y, float z, float w) {
        if(u_colorOffset_handle == -1) {
            u_colorOffset_handle = getUniform("u_colorOffset");
        }
        GLES20.glUniform4f(u_colorOffset_handle, x, y, z, w);
    }

    public void setUniformColorOffset(float[] vec4) {
        if(u_colorOffset_handle == -1) {
            u_colorOffset_handle = getUniform("u_colorOffset");
        }
        GLES20.glUniform4fv(u_colorOffset_handle, 1, vec4, 0);
    }

    /**
     * Uploaded with transpose false, which GLES 2.0 requires, so mat4 must hold 16 floats in
     * column-major order.
     */
    public void setUniformColorMatrix(float[] mat4) {
        if(u_colorMatrix_handle == -1) {
            u_colorMatrix_handle = getUniform("u_colorMatrix");
        }
        GLES20.glUniformMatrix4fv(u_colorMatrix_handle, 1, false, mat4, 0);
    }

    @Override
    public void onHandlesInvalid() {
        u_image_handle = -1;
        u_clarity_handle = -1;
        u_pixelDimension_handle = -1;
        u_colorOffset_handle = -1;
        u_colorMatrix_handle = -1;
    }
}
