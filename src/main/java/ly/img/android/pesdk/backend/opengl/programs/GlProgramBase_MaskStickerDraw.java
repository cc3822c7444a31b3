/*
 * Draws a textured quad, such as a sticker, with a color matrix applied and an optional mask
 * multiplied in. Parts of the quad that fall outside the background's 0..1 texture range are
 * replaced with diagonal stripes. Setters cache each uniform location on first use, with -1
 * meaning not yet fetched, and send values through GLES20 to whichever program is current.
 * onHandlesInvalid drops every cached location. The image and mask are bound to separate texture
 * units so both samplers can be read in the same draw.
 */
package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * OpenGL (ES) MaskStickerDraw GlProgram abstract base class
 *
 * Provides all methods to control the GlProgram at runtime.
 */
public abstract class GlProgramBase_MaskStickerDraw extends GlProgram {
	/*
	==============================================================
	cached uniform handles
	==============================================================
	*/
    private int u_outsideLineColor_handle = -1;
    /**
     * Location cache shared by the setters below. A value of -1 means the next setter call runs
     * getUniform.
     */
    private int u_image_handle = -1;
    private int u_maskTexture_handle = -1;
    private int u_outsideLineAspect_handle = -1;
    private int u_colorOffset_handle = -1;
    private int u_outsideRangeRect_handle = -1;
    private int u_applyMask_handle = -1;
    private int u_colorMatrix_handle = -1;
    /**
     * The vertex shader passes two coordinate sets unchanged. v_texCoord reads the image and the
     * mask, and v_backgroundTexCoord decides which fragments count as outside and where the
     * stripes fall.
     */
    public GlProgramBase_MaskStickerDraw() {
        // The fragment shader removes premultiplied alpha, applies the color matrix and offset,
        // clamps the result, and premultiplies again. Stripes are visible where mod(50 * (x *
        // aspect + y), 2.0) is below 1.5, so each period is 75% line and 25% gap. Any fragment
        // whose background coordinate leaves 0..1 on either axis shows the stripe color scaled by
        // the image alpha, or transparent black in the gaps.
        super(
        new GlVertexShader("attribute vec4 a_position;\n" +
            "attribute vec4 a_texCoord;\n" +
            "attribute vec4 a_backgroundTexCoord;\n" +
            "\n" +
            "varying vec2 v_texCoord;\n" +
            "varying vec2 v_backgroundTexCoord;\n" +
            "\n" +
            "void main() {\n" +
            "    gl_Position = a_position;\n" +
            "    v_texCoord = a_texCoord.xy;\n" +
            "    v_backgroundTexCoord = a_backgroundTexCoord.xy;\n" +
            "}"),
        new GlFragmentShader("precision mediump float;\n" +
            "\n" +
            "uniform mediump #INPUT_TYPE u_image;\n" +
            "uniform sampler2D u_maskTexture;\n" +
            "uniform int u_applyMask;\n" +
            "\n" +
            "uniform mat4 u_colorMatrix;\n" +
            "uniform vec4 u_colorOffset;\n" +
            "\n" +
            "uniform vec4 u_outsideLineColor;\n" +
            "uniform vec4 u_outsideRangeRect; //(left, top, width, height)\n" +
            "uniform float u_outsideLineAspect;\n" +
            "\n" +
            "varying vec2 v_texCoord;\n" +
            "varying vec2 v_backgroundTexCoord;\n" +
            "\n" +
            "const float lineCount   = 50.0;\n" +
            "const float lineWeight  = 1.5;\n" +
            "\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(u_image, v_texCoord);\n" +
            "\n" +
            "    color.rgb /= color.a; // Undo premultiply alpha\n" +
            "\n" +
            "    // Apply Color Matrix\n" +
            "    color = clamp(color * u_colorMatrix + u_colorOffset, 0.0, 1.0);\n" +
            "\n" +
            "    color.rgb *= color.a; // Do premultiply alpha\n" +
            "\n" +
            "    // Apply mask\n" +
            "    if (u_applyMask == 1) {\n" +
            "        vec4 maskColor = clamp(texture2D(u_maskTexture, v_texCoord), 0.0, 1.0);\n" +
            "        color = color.rgba * maskColor.a;\n" +
            "    }\n" +
            "\n" +
            "    // Calculate outside stripes\n" +
            "    vec2 fullStageCoords = (v_backgroundTexCoord.xy * u_outsideRangeRect.zw) + u_outsideRangeRect.xy;\n" +
            "    bool vis = lineWeight > mod(lineCount * (fullStageCoords.x * u_outsideLineAspect + fullStageCoords.y), 2.0);\n" +
            "\n" +
            "    // Check if outside\n" +
            "    gl_FragColor = mix(\n" +
            "        color,\n" +
            "        mix(\n" +
            "          vec4(0.,0.,0., 0.),\n" +
            "          clamp(u_outsideLineColor * color.a, 0.0, 1.0),\n" +
            "          float(vis)\n" +
            "        ),\n" +
            "        float(\n" +
            "            v_backgroundTexCoord.x < 0.0 || // Left\n" +
            "            v_backgroundTexCoord.y < 0.0 || // Top\n" +
            "            v_backgroundTexCoord.x > 1.0 || // Right\n" +
            "            v_backgroundTexCoord.y > 1.0    // Bottom\n" +
            "        )\n" +
            "    );\n" +
            "\n" +
            "}")
        );

    }
	/*
	==============================================================
	 setter
	==============================================================
	*/
    public void setUniformOutsideLineColor(float ValueA, float ValueB, float ValueC, float ValueD) {
        // Stripe color for the outside area. The shader multiplies it by the pixel's alpha and
        // clamps it to 0..1.
        if(u_outsideLineColor_handle == -1) {
            u_outsideLineColor_handle = getUniform("u_outsideLineColor");
        }
        // The stripe color is read in the same component order as the value set here.
        GLES20.glUniform4f(u_outsideLineColor_handle , ValueA, ValueB, ValueC, ValueD);
    }
    public void setUniformOutsideLineColor(float[] data) {
        if(u_outsideLineColor_handle == -1) {
            u_outsideLineColor_handle = getUniform("u_outsideLineColor");
        }
        GLES20.glUniform4fv(u_outsideLineColor_handle, 1, data, 0);
    }

    /**
     * The image is bound to unit 0 so it does not collide with the mask on unit 1.
     */
    public void setUniformImage(GlTexture texture) {
        if(u_image_handle == -1) {
            u_image_handle = getUniform("u_image");
        }
        texture.bindTexture(u_image_handle, GLES20.GL_TEXTURE0);
    }

    public void setUniformMaskTexture(GlTexture texture) {
        if(u_maskTexture_handle == -1) {
            u_maskTexture_handle = getUniform("u_maskTexture");
        }
        texture.bindTexture(u_maskTexture_handle, GLES20.GL_TEXTURE1);
    }

    /**
     * Scales x against y in the stripe formula, which sets the angle of the diagonal lines.
     */
    public void setUniformOutsideLineAspect(float ValueA) {
        if(u_outsideLineAspect_handle == -1) {
            u_outsideLineAspect_handle = getUniform("u_outsideLineAspect");
        }
        GLES20.glUniform1f(u_outsideLineAspect_handle, ValueA);
    }

    /**
     * Added after the matrix product and before clamping. An offset of (0.1, 0, 0, 0) raises red
     * by 0.1 before the clamp.
     */
    public void setUniformColorOffset(float ValueA, float ValueB, float ValueC, float ValueD) {
        if(u_colorOffset_handle == -1) {
            u_colorOffset_handle = getUniform("u_colorOffset");
        }
        GLES20.glUniform4f(u_colorOffset_handle , ValueA, ValueB, ValueC, ValueD);
    }
    public void setUniformColorOffset(float[] data) {
        if(u_colorOffset_handle == -1) {
            u_colorOffset_handle = getUniform("u_colorOffset");
        }
        GLES20.glUniform4fv(u_colorOffset_handle, 1, data, 0);
    }

    /**
     * Values are (left, top, width, height). The shader maps the background coordinate into this
     * rectangle before computing stripes, so a coordinate of 1.0 with left 0 and width 2 lands at
     * 2.0.
     */
    public void setUniformOutsideRangeRect(float ValueA, float ValueB, float ValueC, float ValueD) {
        if(u_outsideRangeRect_handle == -1) {
            u_outsideRangeRect_handle = getUniform("u_outsideRangeRect");
        }
        GLES20.glUniform4f(u_outsideRangeRect_handle , ValueA, ValueB, ValueC, ValueD);
    }
    public void setUniformOutsideRangeRect(float[] data) {
        if(u_outsideRangeRect_handle == -1) {
            u_outsideRangeRect_handle = getUniform("u_outsideRangeRect");
        }
        GLES20.glUniform4fv(u_outsideRangeRect_handle, 1, data, 0);
    }

    /**
     * Only a value of exactly 1 multiplies the color by the mask alpha. Any other value leaves the
     * mask unread.
     */
    public void setUniformApplyMask(int ValueA) {
        if(u_applyMask_handle == -1) {
            u_applyMask_handle = getUniform("u_applyMask");
        }
        GLES20.glUniform1i(u_applyMask_handle, ValueA);
    }

    /**
     * Sent untransposed, so each group of four floats forms one column. Because the shader
     * computes color * matrix, output red is data[0]*r + data[1]*g + data[2]*b + data[3]*a. The
     * identity matrix leaves the color unchanged.
     */
    public void setUniformColorMatrix(float[] data) {
        if(u_colorMatrix_handle == -1) {
            u_colorMatrix_handle = getUniform("u_colorMatrix");
        }
        GLES20.glUniformMatrix4fv(u_colorMatrix_handle, 1, false, data, 0);
    }
	/*
	==============================================================
	regenerate handles if required
	==============================================================
	*/
	@Override
    public void onHandlesInvalid() {
        // Clears all cached locations so each one is fetched again on the setter's next call.
        u_outsideLineColor_handle = -1;
        u_image_handle = -1;
        u_maskTexture_handle = -1;
        u_outsideLineAspect_handle = -1;
        u_colorOffset_handle = -1;
        u_outsideRangeRect_handle = -1;
        u_applyMask_handle = -1;
        u_colorMatrix_handle = -1;
    }
}
