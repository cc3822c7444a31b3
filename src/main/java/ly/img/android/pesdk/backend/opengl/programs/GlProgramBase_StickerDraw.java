/*
 * Holds a GLSL program that draws a sticker through a colour matrix, plus setters that cache
 * uniform locations from first use until onHandlesInvalid. The fragment shader unpremultiplies the
 * sample, applies u_colorMatrix and u_colorOffset with clamping, then premultiplies again.
 * Wherever v_backgroundTexCoord leaves 0..1 on either axis, the sticker pixel is replaced by
 * slanted stripes or transparency. u_outsideRangeRect and u_outsideLineAspect only shape the
 * stripe pattern, not the inside/outside test.
 */
package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

public abstract class GlProgramBase_StickerDraw extends GlProgram {
    private int u_outsideLineColor_handle = -1;
    private int u_image_handle = -1;
    private int u_outsideLineAspect_handle = -1;
    private int u_colorOffset_handle = -1;
    private int u_outsideRangeRect_handle = -1;
    private int u_colorMatrix_handle = -1;

    public GlProgramBase_StickerDraw() {
        // The stripe value is s = 50 * (x * aspect + y) on stage coordinates, and a pixel is
        // striped when s mod 2 < 1.5, so 75% of each period is coloured. For example, 0.01 gives s
        // = 0.5 (coloured) and 0.035 gives 1.75 (transparent).
        super(
            new GlVertexShader("attribute vec4 a_position;\nattribute vec4 a_texCoord;\nattribute vec4 a_backgroundTexCoord;\n    \nvarying vec2 v_texCoord;\nvarying vec2 v_backgroundTexCoord;\n    \nvoid main() {\n    gl_Position = a_position;\n    v_texCoord = a_texCoord.xy;\n    v_backgroundTexCoord = a_backgroundTexCoord.xy;\n}"),
            new GlFragmentShader("precision mediump float;\n\nuniform mediump #INPUT_TYPE u_image;\nuniform mat4 u_colorMatrix;\nuniform vec4 u_colorOffset;\n\nuniform vec4 u_outsideLineColor;\nuniform vec4 u_outsideRangeRect; //(left, top, width, height)\nuniform float u_outsideLineAspect;\n\nvarying vec2 v_texCoord;\nvarying vec2 v_backgroundTexCoord;\n\nconst float lineCount   = 50.0;\nconst float lineWeight  = 1.5;\nconst vec3  grayWeights = vec3(0.0125, 0.025, 0.00625);\n\nvoid main() {\n    vec4 color = texture2D(u_image, v_texCoord);\n\n    color.rgb /= color.a; // Undo premultiply alpha\n\n    // Apply Color Matrix\n    color = clamp(color * u_colorMatrix + u_colorOffset, 0.0, 1.0);\n\n    color.rgb *= color.a; // Do premultiply alpha\n\n    // Calculate outside stripes\n    vec2 fullStageCoords = (v_backgroundTexCoord.xy * u_outsideRangeRect.zw) + u_outsideRangeRect.xy;\n    bool vis = lineWeight > mod(lineCount * (fullStageCoords.x * u_outsideLineAspect + fullStageCoords.y), 2.0);\n\n    // Check if outside\n    gl_FragColor = mix(\n        color,\n        mix(\n          vec4(0.,0.,0., 0.),\n          clamp(u_outsideLineColor * color.a, 0.0, 1.0),\n          float(vis)\n        ),\n        float(\n            v_backgroundTexCoord.x < 0.0 || // Left\n            v_backgroundTexCoord.y < 0.0 || // Top\n            v_backgroundTexCoord.x > 1.0 || // Right\n            v_backgroundTexCoord.y > 1.0    // Bottom\n        )\n    );\n\n}"));
    }

    /**
     * The shader scales this colour by the sticker alpha.
     */
    public void setUniformOutsideLineColor(float v0, float v1, float v2, float v3) {
        if (u_outsideLineColor_handle == -1) {
            u_outsideLineColor_handle = getUniform("u_outsideLineColor");
        }
        GLES20.glUniform4f(u_outsideLineColor_handle, v0, v1, v2, v3);
    }

    /**
     * Reads the first four floats of values as RGBA.
     */
    public void setUniformOutsideLineColor(float[] values) {
        if (u_outsideLineColor_handle == -1) {
            u_outsideLineColor_handle = getUniform("u_outsideLineColor");
        }
        GLES20.glUniform4fv(u_outsideLineColor_handle, 1, values, 0);
    }

    /**
     * Binds the sticker texture to unit 0.
     */
    public void setUniformImage(GlTexture image) {
        if (u_image_handle == -1) {
            u_image_handle = getUniform("u_image");
        }
        image.bindTexture(u_image_handle, GLES20.GL_TEXTURE0);
    }

    /**
     * Weights x against y in the stripe formula: 1 gives diagonal stripes, 0 gives horizontal
     * bands that depend only on y.
     */
    public void setUniformOutsideLineAspect(float outsideLineAspect) {
        if (u_outsideLineAspect_handle == -1) {
            u_outsideLineAspect_handle = getUniform("u_outsideLineAspect");
        }
        GLES20.glUniform1f(u_outsideLineAspect_handle, outsideLineAspect);
    }

    /**
     * Added per RGBA channel after the matrix and before clamping to 0..1, so it acts on
     * unpremultiplied colour.
     */
    public void setUniformColorOffset(float v0, float v1, float v2, float v3) {
        if (u_colorOffset_handle == -1) {
            u_colorOffset_handle = getUniform("u_colorOffset");
        }
        GLES20.glUniform4f(u_colorOffset_handle, v0, v1, v2, v3);
    }

    public void setUniformColorOffset(float[] values) {
        if (u_colorOffset_handle == -1) {
            u_colorOffset_handle = getUniform("u_colorOffset");
        }
        GLES20.glUniform4fv(u_colorOffset_handle, 1, values, 0);
    }

    /**
     * Interpreted as (left, top, width, height): stage = background * (width, height) + (left,
     * top). For example, background (0.5, 0.5) with (10, 20, 100, 50) gives (60, 45).
     */
    public void setUniformOutsideRangeRect(float v0, float v1, float v2, float v3) {
        if (u_outsideRangeRect_handle == -1) {
            u_outsideRangeRect_handle = getUniform("u_outsideRangeRect");
        }
        GLES20.glUniform4f(u_outsideRangeRect_handle, v0, v1, v2, v3);
    }

    public void setUniformOutsideRangeRect(float[] values) {
        if (u_outsideRangeRect_handle == -1) {
            u_outsideRangeRect_handle = getUniform("u_outsideRangeRect");
        }
        GLES20.glUniform4fv(u_outsideRangeRect_handle, 1, values, 0);
    }

    /**
     * Uploaded column-major without transposing, and the shader computes color * matrix. Output
     * channel j is therefore the dot product of the input RGBA with value[4j..4j+3], and the
     * identity matrix keeps colours unchanged.
     */
    public void setUniformColorMatrix(float[] value) {
        if (u_colorMatrix_handle == -1) {
            u_colorMatrix_handle = getUniform("u_colorMatrix");
        }
        GLES20.glUniformMatrix4fv(u_colorMatrix_handle, 1, false, value, 0);
    }

    /**
     * Resetting to -1 makes each setter query its location again on next use.
     */
    @Override
    public void onHandlesInvalid() {
        u_outsideLineColor_handle = -1;
        u_image_handle = -1;
        u_outsideLineAspect_handle = -1;
        u_colorOffset_handle = -1;
        u_outsideRangeRect_handle = -1;
        u_colorMatrix_handle = -1;
    }
}
