/*
 * Builds a GL program that maps an image onto a two-colour gradient. Each pixel's brightness is
 * first bent by u_intensity, then reduced to luminance, which blends from u_dark to u_light. Each
 * setter fetches its uniform location by name on first use, caches it, and uploads the value with
 * GLES20. onHandlesInvalid clears that cache so the locations are fetched again.
 */
package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * GL-Program base: <br/>
 * ProgramName:    <code>DuoTone</code> <br/>
 * <br/>
 * Uniforms:
 * <ul>
 * <li> <code>vec4</code> <em>u_light</em> </li>
 * <li> <code>float</code> <em>u_intensity</em> </li>
 * <li> <code>vec4</code> <em>u_dark</em> </li>
 * <li> <code>sampler2D</code> <em>u_image</em> </li>
 * </ul>
 */
public abstract class GlProgramBase_DuoTone extends GlProgram {
    /**
     * -1 means the location has not been fetched yet; onHandlesInvalid sets every handle back to
     * it.
     */
    private int u_light_handle = -1;
    private int u_intensity_handle = -1;
    private int u_dark_handle = -1;
    private int u_image_handle = -1;
    public GlProgramBase_DuoTone() {
        // mapColor works on un-premultiplied colour. A positive intensity applies 1 - (1 - c)^(i +
        // 1) and any other value applies c^(1 - i); for c = 0.5, an intensity of 1 gives 0.75 and
        // -1 gives 0.25. Luminance 0 yields u_dark and luminance 1 yields u_light. The output
        // alpha is the gradient alpha times the source alpha, and main premultiplies RGB by that
        // alpha again.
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
        new GlFragmentShader("precision mediump float; // highp recommended because otherwise the values can beyond the range.\n" +
        "\n" +
        "// Input Image #INPUT_TYPE is replaced with the input image type. ex. sampler2D or samplerExternalOES\n" +
        "uniform #INPUT_TYPE u_image;\n" +
        "\n" +
        "uniform float u_intensity;\n" +
        "\n" +
        "uniform vec4 u_light;\n" +
        "uniform vec4 u_dark;\n" +
        "\n" +
        "varying vec2 v_texCoord;\n" +
        "\n" +
        "const float EPSILON = 0.000001;\n" +
        "const vec3 GRAYSCALE_WEIGHTS = vec3(0.2126, 0.7152, 0.0722);\n" +
        "\n" +
        "vec4 mapColor(vec4 color) {\n" +
        "    if (u_intensity > 0.0) {\n" +
        "        color.rgb = 1.0 - pow(1.0 - color.rgb, vec3(max(u_intensity + 1.0, EPSILON)));\n" +
        "    } else {\n" +
        "        color.rgb = pow(color.rgb, vec3(max(-u_intensity + 1.0, EPSILON)));\n" +
        "    }\n" +
        "\n" +
        "    // Colorimetric (perceptual luminance-preserving) RGB to grayscale conversion\n" +
        "    // https://en.wikipedia.org/wiki/Grayscale#Colorimetric_(perceptual_luminance-preserving)_conversion_to_grayscale\n" +
        "    float luminance = dot(GRAYSCALE_WEIGHTS, color.rgb);\n" +
        "\n" +
        "    // Apply DuoTone\n" +
        "    vec4 duotone = mix(u_dark, u_light, clamp(luminance, 0.0, 1.0));\n" +
        "    duotone.a *= color.a;\n" +
        "\n" +
        "    return duotone;\n" +
        "}\n" +
        "\n" +
        "void main() {\n" +
        "    vec4 color = texture2D(u_image, v_texCoord);\n" +
        "    color.rgb /= max(color.a, EPSILON);       // Revert premultiplied alpha\n" +
        "    color = mapColor(color);\n" +
        "    color.rgb *= color.a;\n" +
        "    gl_FragColor = color;\n" +
        "}"));
    }

    /**
     * Colour used where luminance reaches 1. Give it as straight, non-premultiplied RGBA, because
     * the shader premultiplies only after the blend.
     */
    public void setUniformLight(float x, float y, float z, float w) {
        if(u_light_handle == -1) {
            u_light_handle = getUniform("u_light");
        }
        GLES20.glUniform4f(u_light_handle, x, y, z, w);
    }

    public void setUniformLight(float[] vec4) {
        if(u_light_handle == -1) {
            u_light_handle = getUniform("u_light");
        }
        GLES20.glUniform4fv(u_light_handle, 1, vec4, 0);
    }

    /**
     * A value of 0 takes the else branch with an exponent of 1, so the colours reach the luminance
     * step unchanged.
     */
    public void setUniformIntensity(float v) {
        if(u_intensity_handle == -1) {
            u_intensity_handle = getUniform("u_intensity");
        }
        GLES20.glUniform1f(u_intensity_handle, v);
    }

    /**
     * Colour used where luminance is 0, given as straight RGBA like u_light.
     */
    public void setUniformDark(float x, float y, float z, float w) {
        if(u_dark_handle == -1) {
            u_dark_handle = getUniform("u_dark");
        }
        GLES20.glUniform4f(u_dark_handle, x, y, z, w);
    }

    public void setUniformDark(float[] vec4) {
        if(u_dark_handle == -1) {
            u_dark_handle = getUniform("u_dark");
        }
        GLES20.glUniform4fv(u_dark_handle, 1, vec4, 0);
    }

    /**
     * The sampler is pointed at texture unit 0 through the texture's bindTexture.
     */
    public void setUniformImage(GlTexture texture) {
        if(u_image_handle == -1) {
            u_image_handle = getUniform("u_image");
        }
        texture.bindTexture(u_image_handle, GLES20.GL_TEXTURE0);
    }

    @Override
    public void onHandlesInvalid() {
        u_light_handle = -1;
        u_intensity_handle = -1;
        u_dark_handle = -1;
        u_image_handle = -1;
    }
}
