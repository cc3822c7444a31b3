/*
 * Renders a blur that is sharp inside a band around the line through a start and an end point and
 * grows stronger with distance from that band. The constructor passes GLSL sources to GlProgram.
 * Setters look up uniform locations lazily, cache them with -1 meaning not yet fetched, and send
 * values through GLES20 to the program currently in use. Some setters first convert their argument
 * with convertAbsolute or convertRelative, matching the #ABSOLUTE and #RELATIVE markers in the
 * shader. onHandlesInvalid resets every cached location so the next setter call fetches it again.
 */
package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlVirtualMipMapTexture;

/**
 * OpenGL (ES) Mirrored blur GlProgram abstract base class
 *
 * Provides all methods to control the GlProgram at runtime.
 */
public abstract class GlProgramBase_MirroredBlur extends GlProgram {
	/*
	==============================================================
	cached uniform handles
	==============================================================
	*/
    private int u_blurRadius_handle = -1;
    /**
     * Location cache for the setters. A value of -1 triggers a getUniform lookup on the next call.
     */
    private int u_size_handle = -1;
    private int u_texSize_handle = -1;
    private int u_delta_handle = -1;
    private int u_gradientSize_handle = -1;
    private int u_image_handle = -1;
    private int texu_image_handle = -1;
    private int lodRectu_image_handle = -1;
    private int u_endPosition_handle = -1;
    private int offset_handle = -1;
    private int u_startPosition_handle = -1;
    /**
     * The vertex shader maps texture coordinates into the area inside the offset margins. With
     * offset (0.1, 0.1, 0.1, 0.1), an input of 0.1 becomes 0.0 and 0.9 becomes 1.0.
     */
    public GlProgramBase_MirroredBlur() {
        // The fragment shader builds a unit normal to the start-to-end line and measures the
        // fragment's distance from that line. It subtracts u_size, divides by u_gradientSize and
        // smooths the result to 0..1. With size 0.1 and gradient 0.2, a distance of 0.2 gives
        // smoothstep(0.5) = 0.5, or half the radius, and a distance of 0.3 or more gives the full
        // radius. Sampling uses 11 weighted taps whose weights sum to 5, at mip level log2(radius
        // / 5), kept at least 0.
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
            "uniform #ABSOLUTE float u_blurRadius;\n" +
            "uniform #RELATIVE float u_gradientSize;\n" +
            "uniform #RELATIVE float u_size;\n" +
            "\n" +
            "uniform #RELATIVE vec2 u_startPosition;\n" +
            "uniform #RELATIVE vec2 u_endPosition;\n" +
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
            "    vec2 normal = normalize(vec2(u_startPosition.y - u_endPosition.y, u_endPosition.x - u_startPosition.x));\n" +
            "\n" +
            "    float radius = u_blurRadius * smoothstep(\n" +
            "    0.0,\n" +
            "    1.0,\n" +
            "    (abs(dot(v_texCoord - u_startPosition, normal)) - u_size) / u_gradientSize\n" +
            "    );\n" +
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
            "}")
        );

    }
	/*
	==============================================================
	 setter
	==============================================================
	*/
    public void setUniformBlurRadius(float blurRadius) {
        // Converts through convertAbsolute. The RawData variant sends its argument unchanged.
        setUniformBlurRadiusRawData(convertAbsolute(blurRadius));
    }
    public void setUniformBlurRadiusRawData(float blurRadius) {
        if(u_blurRadius_handle == -1) {
            u_blurRadius_handle = getUniform("u_blurRadius");
        }
        GLES20.glUniform1f(u_blurRadius_handle, blurRadius);
    }

    /**
     * Half-width of the unblurred band measured along the normal. Fragments closer to the line
     * than this get a radius of 0.
     */
    public void setUniformSize(float size) {
        setUniformSizeRawData(convertRelative(size));
    }
    public void setUniformSizeRawData(float size) {
        if(u_size_handle == -1) {
            u_size_handle = getUniform("u_size");
        }
        GLES20.glUniform1f(u_size_handle, size);
    }

    /**
     * Here u_texSize only divides the sample step. Unlike the linear blur, the distance
     * calculation applies no aspect correction.
     */
    public void setUniformTexSize(float ValueA, float ValueB) {
        if(u_texSize_handle == -1) {
            u_texSize_handle = getUniform("u_texSize");
        }
        GLES20.glUniform2f(u_texSize_handle , ValueA, ValueB);
    }
    public void setUniformTexSize(float[] data) {
        if(u_texSize_handle == -1) {
            u_texSize_handle = getUniform("u_texSize");
        }
        GLES20.glUniform2fv(u_texSize_handle, 1, data, 0);
    }
    /**
     * Each sample is offset by u_delta * (t/5) * radius / u_texSize. With u_delta (0, 1), a radius
     * of 10 and a height of 500, the outermost samples land 0.02 above and below.
     */
    public void setUniformDelta(float ValueA, float ValueB) {
        if(u_delta_handle == -1) {
            u_delta_handle = getUniform("u_delta");
        }
        GLES20.glUniform2f(u_delta_handle , ValueA, ValueB);
    }
    public void setUniformDelta(float[] data) {
        if(u_delta_handle == -1) {
            u_delta_handle = getUniform("u_delta");
        }
        GLES20.glUniform2fv(u_delta_handle, 1, data, 0);
    }

    /**
     * Width of the ramp from no blur to full blur beyond the band. It must be nonzero, because the
     * shader divides by it.
     */
    public void setUniformGradientSize(float gradientSize) {
        setUniformGradientSizeRawData(convertRelative(gradientSize));
    }
    public void setUniformGradientSizeRawData(float gradientSize) {
        if(u_gradientSize_handle == -1) {
            u_gradientSize_handle = getUniform("u_gradientSize");
        }
        GLES20.glUniform1f(u_gradientSize_handle, gradientSize);
    }

    /**
     * Binds the texture to unit 0 and uploads getLodCount() four-int vectors. The array from
     * getLodRectValues must therefore hold four ints per level.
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
        int[] lodRect = texture.getLodRectValues();
        GLES20.glUniform4iv(lodRectu_image_handle, texture.getLodCount(), lodRect, 0);
    }

    /**
     * End and start must differ, or the normalized normal has no defined direction.
     */
    public void setUniformEndPosition(float x, float y) {
        setUniformEndPositionRawData(convertRelative(x, y));
    }
    public void setUniformEndPositionRawData(float x, float y) {
        if(u_endPosition_handle == -1) {
            u_endPosition_handle = getUniform("u_endPosition");
        }
        GLES20.glUniform2f(u_endPosition_handle, x, y);
    }
    public void setUniformEndPositionRawData(float[] data) {
        if(u_endPosition_handle == -1) {
            u_endPosition_handle = getUniform("u_endPosition");
        }
        GLES20.glUniform2fv(u_endPosition_handle, 1, data, 0);
    }

    /**
     * Left plus right, and top plus bottom, must stay below 1, because the vertex shader divides
     * by 1 minus those sums.
     */
    public void setOffset(float left, float top, float right, float bottom) {
        if(offset_handle == -1) {
            offset_handle = getUniform("offset");
        }
        GLES20.glUniform4f(offset_handle , left, top, right, bottom);
    }
    public void setOffset(float[] data) {
        if(offset_handle == -1) {
            offset_handle = getUniform("offset");
        }
        GLES20.glUniform4fv(offset_handle, 1, data, 0);
    }

    /**
     * Both the start and end points are converted with convertRelative, so they must be given in
     * the same space.
     */
    public void setUniformStartPosition(float x, float y) {
        setUniformStartPositionRawData(convertRelative(x, y));
    }
    public void setUniformStartPositionRawData(float x, float y) {
        if(u_startPosition_handle == -1) {
            u_startPosition_handle = getUniform("u_startPosition");
        }
        GLES20.glUniform2f(u_startPosition_handle, x, y);
    }
    public void setUniformStartPositionRawData(float[] data) {
        if(u_startPosition_handle == -1) {
            u_startPosition_handle = getUniform("u_startPosition");
        }
        GLES20.glUniform2fv(u_startPosition_handle, 1, data, 0);
    }
	/*
	==============================================================
	regenerate handles if required
	==============================================================
	*/
	@Override
    public void onHandlesInvalid() {
        // Every cached location returns to -1 and is fetched again when its setter is next called.
        u_blurRadius_handle = -1;
        u_size_handle = -1;
        u_texSize_handle = -1;
        u_delta_handle = -1;
        u_gradientSize_handle = -1;
        u_image_handle = -1;
        texu_image_handle = -1;
        lodRectu_image_handle = -1;
        u_endPosition_handle = -1;
        offset_handle = -1;
        u_startPosition_handle = -1;
    }
}
