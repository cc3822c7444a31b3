/*
 * Builds a one-dimensional blur pass over a virtual mip-map texture. The fragment shader takes 11
 * samples along u_delta, spaced radius/5 texels apart, weights them in a triangle and divides by
 * the weight sum. The vertex shader remaps texture coordinates with the offset uniform, so a
 * sub-rectangle of the input is stretched to 0..1. The image is bound through two derived uniforms
 * rather than through a single sampler. Setters cache their locations on first use, and
 * onHandlesInvalid clears them.
 */
package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlVirtualMipMapTexture;

/**
 * GL-Program base: <br/>
 * ProgramName:    <code>GaussianBlur</code> <br/>
 * <br/>
 * Uniforms:
 * <ul>
 * <li> <code>float</code> <em>u_blurRadius</em> </li>
 * <li> <code>vec2</code> <em>u_texSize</em> </li>
 * <li> <code>vec2</code> <em>u_delta</em> </li>
 * <li> <code>virtualMipMap2D</code> <em>u_image</em> </li>
 * <li> <code>highp vec4</code> <em>offset</em> </li>
 * </ul>
 * <br/>
 * Attributes:
 * <ul>
 * <li> <code>a_position</code> vertex attribute</li>
 * <li> <code>a_texCoord</code> vertex attribute</li>
 * </ul>
 */
public abstract class GlProgramBase_GaussianBlur extends GlProgram {
    private int u_blurRadius_handle = -1;
    private int u_texSize_handle = -1;
    private int u_delta_handle = -1;
    private int u_image_handle = -1;
    /**
     * These hold the locations of the uniforms "texu_image" and "lodRectu_image", which
     * setUniformImage looks up for the virtualMipMap2D input.
     */
    private int texu_image_handle = -1;
    private int lodRectu_image_handle = -1;
    private int offset_handle = -1;
    public GlProgramBase_GaussianBlur() {
        // The vertex shader computes v_texCoord = (a_texCoord - offset.xy) / (1 - offset.xy -
        // offset.zw); with offset (0.1, 0, 0.1, 0), x = 0.1 maps to 0 and x = 0.9 maps to 1. In
        // the fragment shader, t runs from -5 to 5 and the weight 1 - |t/5| takes the values 0,
        // 0.2 ... 1 ... 0.2, 0, for a total of 5. The mip level is log2(radius / 5) with a floor
        // of 0, so a radius of 40 reads level 3 and any radius up to 5 reads level 0.
        super(
        new GlVertexShader("attribute highp vec4 a_position;\n" +
        "attribute highp vec4 a_texCoord;\n" +
        "uniform highp vec4 offset;\n" +
        "varying mediump vec2 v_texCoord;\n" +
        "\n" +
        "void main() {\n" +
        "    gl_Position = a_position;\n" +
        "    vec2 offsetCords = (a_texCoord.xy - offset.xy) / (vec2(1.0) - offset.xy - offset.zw);\n" +
        "    v_texCoord = offsetCords.xy;\n" +
        "}"),
        new GlFragmentShader("precision highp float;\n" +
        "\n" +
        "virtualMipMap2D#u_image#// use textureVirtualMipMap2D to access it, it's magic. See GlProgramProcessor for more details.\n" +
        "\n" +
        "uniform #ABSOLUTE float u_blurRadius;\n" +
        "\n" +
        "uniform vec2 u_delta;\n" +
        "uniform vec2 u_texSize;\n" +
        "\n" +
        "varying vec2 v_texCoord;\n" +
        "\n" +
        "const float blurSteps = 5.0;\n" +
        "const float EPSILON = 0.000001;\n" +
        "\n" +
        "void main() {\n" +
        "    vec4 color = vec4(0.0);\n" +
        "    float total = 0.0;\n" +
        "\n" +
        "    float radius = u_blurRadius;\n" +
        "\n" +
        "    float percent;\n" +
        "    float weight;\n" +
        "    vec4 samplePix;\n" +
        "\n" +
        "    float lod = max(log2(radius / blurSteps), 0.0);\n" +
        "    for (float t = -blurSteps; t <= blurSteps; t++) {\n" +
        "        percent = t / blurSteps;\n" +
        "\n" +
        "        samplePix = textureVirtualMipMap2D(u_image, v_texCoord + u_delta * percent * radius / u_texSize, lod);\n" +
        "\n" +
        "        weight = (1.0 - abs(percent));\n" +
        "        color += samplePix * weight;\n" +
        "        total += weight;\n" +
        "    }\n" +
        "\n" +
        "    color /= max(total, EPSILON);\n" +
        "\n" +
        "    gl_FragColor = clamp(color, 0.0, 1.0);\n" +
        "}"));
    }

    /**
     * Passes v through convertAbsolute before uploading, to match the #ABSOLUTE marker on
     * u_blurRadius. Call the RawData variant to send a value that is already converted.
     */
    public void setUniformBlurRadius(float v) {
        setUniformBlurRadiusRawData(convertAbsolute(v));
    }

    /**
     * Uploads the value as given. The radius is measured in texels, because the shader divides the
     * sample offset by u_texSize.
     */
    public void setUniformBlurRadiusRawData(float v) {
        if(u_blurRadius_handle == -1) {
            u_blurRadius_handle = getUniform("u_blurRadius");
        }
        GLES20.glUniform1f(u_blurRadius_handle, v);
    }

    /**
     * Texture size in pixels; the shader divides each sample offset by it to turn texels into
     * texture coordinates.
     */
    public void setUniformTexSize(float w, float h) {
        if(u_texSize_handle == -1) {
            u_texSize_handle = getUniform("u_texSize");
        }
        GLES20.glUniform2f(u_texSize_handle, w, h);
    }

    public void setUniformTexSize(float[] vec2) {
        if(u_texSize_handle == -1) {
            u_texSize_handle = getUniform("u_texSize");
        }
        GLES20.glUniform2fv(u_texSize_handle, 1, vec2, 0);
    }

    /**
     * Sets the direction of the pass. Step t moves u_delta * (t/5) * radius texels, so (1, 0) with
     * radius 10 moves 2 texels per step horizontally.
     */
    public void setUniformDelta(float w, float h) {
        if(u_delta_handle == -1) {
            u_delta_handle = getUniform("u_delta");
        }
        GLES20.glUniform2f(u_delta_handle, w, h);
    }

    public void setUniformDelta(float[] vec2) {
        if(u_delta_handle == -1) {
            u_delta_handle = getUniform("u_delta");
        }
        GLES20.glUniform2fv(u_delta_handle, 1, vec2, 0);
    }

    /**
     * Binds the texture on unit 0 to texu_image, then uploads getLodCount() ivec4 rectangles to
     * lodRectu_image. glUniform4iv reads 4 * getLodCount() ints, so lodRectData must be at least
     * that long.
     */
    public void setUniformImage(GlVirtualMipMapTexture texture) {
        if(texu_image_handle == -1) {
            texu_image_handle = getUniform("texu_image");
        }
        if(lodRectu_image_handle == -1) {
            lodRectu_image_handle = getUniform("lodRectu_image");
        }
        texture.bindTexture(texu_image_handle, GLES20.GL_TEXTURE0);
        texture.getOffset();
        int[] lodRectData = texture.getLodRectValues();
        GLES20.glUniform4iv(lodRectu_image_handle,
            texture.getLodCount(), lodRectData, 0);
    }

    /**
     * xy trims the low edges and zw the high edges of the sampled region, in texture coordinates.
     */
    public void setOffset(float x, float y, float z, float w) {
        if(offset_handle == -1) {
            offset_handle = getUniform("offset");
        }
        GLES20.glUniform4f(offset_handle, x, y, z, w);
    }

    public void setOffset(float[] vec4) {
        if(offset_handle == -1) {
            offset_handle = getUniform("offset");
        }
        GLES20.glUniform4fv(offset_handle, 1, vec4, 0);
    }

    @Override
    public void onHandlesInvalid() {
        u_blurRadius_handle = -1;
        u_texSize_handle = -1;
        u_delta_handle = -1;
        u_image_handle = -1;
        texu_image_handle = -1;
        lodRectu_image_handle = -1;
        offset_handle = -1;
    }
}
