/*
 * Builds a black-and-white hatching effect. The fragment shader works in pixel units derived from
 * width and height, finds edges with a Sobel filter over the 3x3 neighbourhood, and draws diagonal
 * strokes in the darker areas. Each pixel comes out opaque black or opaque white. Setters fetch
 * each uniform's location by name on first use, cache it, and upload the value with GLES20;
 * onHandlesInvalid resets the cache.
 */
package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * GL-Program base: <br/>
 * ProgramName:    <code>Hatch</code> <br/>
 * <br/>
 * Uniforms:
 * <ul>
 * <li> <code>float</code> <em>delta</em> </li>
 * <li> <code>float</code> <em>width</em> </li>
 * <li> <code>float</code> <em>intensity</em> </li>
 * <li> <code>sampler2D</code> <em>u_image</em> </li>
 * <li> <code>float</code> <em>height</em> </li>
 * </ul>
 */
public abstract class GlProgramBase_Hatch extends GlProgram {
    /**
     * -1 marks a location not yet fetched.
     */
    private int delta_handle = -1;
    private int width_handle = -1;
    private int intensity_handle = -1;
    private int u_image_handle = -1;
    private int height_handle = -1;
    public GlProgramBase_Hatch() {
        // getColorAt divides pixel coordinates by width and height, so the neighbour offsets of
        // 1.0 are one pixel. Every threshold scales with 2 - intensity. At intensity 1 a pixel is
        // black when edge > 0.4 or lum < 0.18, or when it lies on a stroke and lum is below 0.38
        // (first stage) or 0.25 (second stage); at intensity 0 these thresholds double. Converting
        // the bool to float turns black into 0.0 and white into 1.0.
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
        "varying vec2 v_texCoord;\n" +
        "uniform #INPUT_TYPE u_image;\n" +
        "\n" +
        "uniform float width;\n" +
        "uniform float height;\n" +
        "uniform float delta;\n" +
        "\n" +
        "uniform float intensity;\n" +
        "\n" +
        "const float EPSILON = 0.0000001;\n" +
        "const vec3 weights = vec3(0.3, 0.59, 0.1);\n" +
        "\n" +
        "vec4 getColorAt(float x, float y) {\n" +
        "    return clamp(texture2D(u_image, vec2(x, y) / vec2(width, height)), 0.0, 1.0);\n" +
        "}\n" +
        "\n" +
        "void main() {\n" +
        "\n" +
        "  float x = v_texCoord.x * float(width);\n" +
        "  float y = v_texCoord.y * float(height);\n" +
        "\n" +
        "  vec4 color = getColorAt(x, y);\n" +
        "\n" +
        "  float lum = clamp(dot(color.rgb, weights), 0.0, 1.0);\n" +
        "\n" +
        "  // sample neightbors\n" +
        "  vec3 topLeft  = getColorAt(x - 1.0, y - 1.0).rgb;\n" +
        "  vec3 top      = getColorAt(x      , y - 1.0).rgb;\n" +
        "  vec3 topRight = getColorAt(x + 1.0, y - 1.0).rgb;\n" +
        "\n" +
        "  vec3 bottomLeft  = getColorAt(x - 1.0, y + 1.0).rgb;\n" +
        "  vec3 bottom      = getColorAt(x      , y + 1.0).rgb;\n" +
        "  vec3 bottomRight = getColorAt(x + 1.0, y + 1.0).rgb;\n" +
        "\n" +
        "  vec3 left  = getColorAt(x - 1.0, y).rgb;\n" +
        "  vec3 right = getColorAt(x + 1.0, y).rgb;\n" +
        "\n" +
        "  float horizontalSobel = dot( topLeft + 2.0 * top  + topRight   - bottomLeft - 2.0 * bottom - bottomRight, weights);\n" +
        "  float verticalSobel   = dot(-topLeft - 2.0 * left - bottomLeft + topRight   + 2.0 * right  + bottomRight, weights);\n" +
        "  float edge = sqrt(horizontalSobel * horizontalSobel + verticalSobel * verticalSobel);\n" +
        "\n" +
        "  float flippedX = height - x - 1.0;\n" +
        "\n" +
        "  bool isPixelBlack =\n" +
        "      // filter noise\n" +
        "      (edge > 0.4 * (2.0 - intensity))\n" +
        "      // if dark enough use first hatch stage, that is strokes with distance of 'delta'.\n" +
        "      || (lum < 0.38 * (2.0 - intensity) && mod(abs(flippedX - y), delta) <= 1.5)\n" +
        "      // if even darker use second hatch stage, that is strokes with distance of a third 'delta'.\n" +
        "      || (lum < 0.25 * (2.0 - intensity) && mod(abs(flippedX - y), delta * 0.3) <= 1.5)\n" +
        "      // if too dark, just output black\n" +
        "      || (lum < 0.18 * (2.0 - intensity));\n" +
        "\n" +
        "  vec4 outputColor = vec4(\n" +
        "      !isPixelBlack,\n" +
        "      !isPixelBlack,\n" +
        "      !isPixelBlack,\n" +
        "      1.0\n" +
        "  );\n" +
        "\n" +
        "  gl_FragColor = outputColor;\n" +
        "}"));
    }

    /**
     * Stroke spacing for the first hatch stage, measured in the difference flippedX - y; delta 10
     * marks differences whose remainder is at most 1.5. The second stage uses 0.3 of this spacing.
     * A value of 0 makes the GLSL mod undefined.
     */
    public void setDelta(float v) {
        if(delta_handle == -1) {
            delta_handle = getUniform("delta");
        }
        GLES20.glUniform1f(delta_handle, v);
    }

    /**
     * Image width in pixels; it scales texture coordinates to pixel units, and getColorAt divides
     * by it to scale them back.
     */
    public void setWidth(float v) {
        if(width_handle == -1) {
            width_handle = getUniform("width");
        }
        GLES20.glUniform1f(width_handle, v);
    }

    /**
     * Above 2, every threshold turns negative; the edge test then passes for all pixels, because
     * the Sobel magnitude is never negative, so the whole output becomes black.
     */
    public void setIntensity(float v) {
        if(intensity_handle == -1) {
            intensity_handle = getUniform("intensity");
        }
        GLES20.glUniform1f(intensity_handle, v);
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

    /**
     * Image height in pixels. It also enters flippedX = height - x - 1, which sets where the
     * diagonal strokes fall.
     */
    public void setHeight(float v) {
        if(height_handle == -1) {
            height_handle = getUniform("height");
        }
        GLES20.glUniform1f(height_handle, v);
    }

    @Override
    public void onHandlesInvalid() {
        delta_handle = -1;
        width_handle = -1;
        intensity_handle = -1;
        u_image_handle = -1;
        height_handle = -1;
    }
}
