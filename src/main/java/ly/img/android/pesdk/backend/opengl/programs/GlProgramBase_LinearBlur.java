/*
 * Renders a directional blur with GLES 2.0, where the blur radius grows from zero at a start point
 * to a full value at an end point. The constructor passes GLSL sources to GlProgram. Callers then
 * set uniforms through the setters. Each setter looks up its uniform location once, caches it, and
 * sends the value through GLES20. onHandlesInvalid clears the cache so locations are fetched
 * again. glUniform calls act on the program currently in use, so these setters only take effect
 * while this program is bound.
 */
package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlVirtualMipMapTexture;

/**
 * OpenGL (ES) Linear blur GlProgram abstract base class
 *
 * Provides all methods to control the GlProgram at runtime.
 */
public abstract class GlProgramBase_LinearBlur extends GlProgram {
	/*
	==============================================================
	cached uniform handles
	==============================================================
	*/
    private int u_blurRadius_handle = -1;
    /**
     * Each handle is a uniform location, or -1 until its setter first calls getUniform. The -1
     * check is what makes the lookup lazy and lets a reset force a fresh fetch.
     */
    private int u_texSize_handle = -1;
    private int u_delta_handle = -1;
    private int u_image_handle = -1;
    private int texu_image_handle = -1;
    private int lodRectu_image_handle = -1;
    private int u_endPosition_handle = -1;
    private int offset_handle = -1;
    private int u_startPosition_handle = -1;
    /**
     * The vertex shader maps texture coordinates into the area left after trimming offset.xy and
     * offset.zw. With offset (0.1, 0.1, 0.1, 0.1), an input of 0.1 becomes 0.0 and 0.9 becomes 0.8
     * / 0.8 = 1.0.
     */
    public GlProgramBase_LinearBlur() {
        // The fragment shader projects the fragment onto the start-to-end vector, dividing y by
        // the texture aspect, and clamps the fraction to 0..1 before smoothing it. The radius is
        // therefore 0 at or before the start and u_blurRadius at or past the end. It takes 11
        // samples at t = -5..5 with weights 1 - |t/5|, which sum to 5, and divides by that sum.
        // The mip level is log2(radius / 5), kept at least 0, so a radius of 20 reads level 2.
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
            "\n" +
            "uniform #RELATIVE vec2 u_startPosition;\n" +
            "uniform #RELATIVE vec2 u_endPosition;\n" +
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
            "    float aspect = u_texSize.x / u_texSize.y;\n" +
            "\n" +
            "    vec2 vector = u_endPosition - u_startPosition;\n" +
            "    vector.y /= aspect;\n" +
            "\n" +
            "    vec2 vector2 = v_texCoord - u_startPosition;\n" +
            "    vector2.y /= aspect;\n" +
            "\n" +
            "    float radius = smoothstep(0.0, 1.0, abs(clamp(dot(vector2, vector) / dot(vector, vector), 0.0, 1.0))) * u_blurRadius;\n" +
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
        // Converts through convertAbsolute, matching the #ABSOLUTE marker on u_blurRadius. The
        // RawData variant sends its argument unchanged.
        setUniformBlurRadiusRawData(convertAbsolute(blurRadius));
    }
    public void setUniformBlurRadiusRawData(float blurRadius) {
        if(u_blurRadius_handle == -1) {
            u_blurRadius_handle = getUniform("u_blurRadius");
        }
        GLES20.glUniform1f(u_blurRadius_handle, blurRadius);
    }

    /**
     * u_texSize converts the pixel radius into a texture-coordinate step and supplies the aspect
     * ratio x / y. Both components must be nonzero.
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
     * Each sample is offset by u_delta * (t/5) * radius / u_texSize. With u_delta (1, 0), a radius
     * of 10 and a width of 1000, the outermost samples land 0.01 to each side.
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
     * Binds the texture to unit 0 and uploads getLodCount() vectors of four ints. The array from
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
     * Start and end must differ, because the shader divides by the squared length of their
     * difference.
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
        // After the reset, every setter fetches its location again on its next call.
        u_blurRadius_handle = -1;
        u_texSize_handle = -1;
        u_delta_handle = -1;
        u_image_handle = -1;
        texu_image_handle = -1;
        lodRectu_image_handle = -1;
        u_endPosition_handle = -1;
        offset_handle = -1;
        u_startPosition_handle = -1;
    }
}
