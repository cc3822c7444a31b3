/*
 * Holds a GLSL program that blurs an image more strongly the farther each pixel lies from a start
 * point, plus setters for its uniforms. The vertex shader remaps texture coordinates through an
 * offset rectangle. The fragment shader turns aspect-corrected distance from u_startPosition into
 * a blur radius, then averages eleven weighted samples taken along u_delta from a virtual mip-map
 * texture. Each setter looks up its uniform location on first use, caches it, and uploads the
 * value. glUniform calls apply to the current program, so this program must be in use when the
 * setters run.
 */
package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlVirtualMipMapTexture;

public abstract class GlProgramBase_RadialBlur extends GlProgram {
    /**
     * Each handle starts at -1, meaning not yet looked up; a setter fetches the location by name
     * once and reuses it until onHandlesInvalid resets it.
     */
    private int u_blurRadius_handle = -1;
    private int u_size_handle = -1;
    private int u_texSize_handle = -1;
    private int u_delta_handle = -1;
    private int u_gradientSize_handle = -1;
    private int u_image_handle = -1;

    private int texu_image_handle = -1;
    private int lodRectu_image_handle = -1;

    /**
     * Location of the vertex shader's offset vec4, which crops texture coordinates rather than
     * feeding the blur.
     */
    private int offset_handle = -1;
    private int u_startPosition_handle = -1;

    public GlProgramBase_RadialBlur() {
        // In the fragment shader the radius stays 0 while the distance is within size. It rises
        // along a smoothstep to u_blurRadius once the distance passes size plus gradientSize. The
        // taps t = -5..5 weigh 1 - |t|/5, which sum to 5, so dividing by total gives a normalised
        // triangle average. The mip level is log2(radius / 5) floored at 0; for example, radius 20
        // samples level 2.
        super(
            new GlVertexShader("attribute highp vec4 a_position;\nattribute highp vec4 a_texCoord;\nuniform highp vec4 offset;\nvarying mediump vec2 v_texCoord;\n\nvoid main() {\n    gl_Position = a_position;\n    vec2 offsetCords = (a_texCoord.xy - offset.xy) / (vec2(1.0) - offset.xy - offset.zw);\n    v_texCoord = offsetCords.xy;\n}"),
            new GlFragmentShader("precision highp float;\n\nvirtualMipMap2D#u_image#// use textureVirtualMipMap2D to access it, it's magic. See GlProgramProcessor for more details.\nuniform #ABSOLUTE float u_blurRadius;\nuniform #RELATIVE float u_gradientSize;\nuniform #RELATIVE float u_size;\n\nuniform #RELATIVE vec2 u_startPosition;\nuniform vec2 u_delta;\nuniform vec2 u_texSize;\n\nvarying vec2 v_texCoord;\n\nconst float blurSteps = 5.0;\nconst float EPSILON = 0.000001;\n\nvoid main() {\n    vec4 color = vec4(0.0);\n    float total = 0.0;\n    float aspect = u_texSize.x / u_texSize.y;\n\n    vec2 diff = v_texCoord - u_startPosition;\n    diff.y /= aspect;\n\n    // Acually the same as distance(), but distance() is broken on some divices, with no highp prescison.\n    float pointDistance = sqrt(diff.x * diff.x + diff.y * diff.y);\n\n    float gradientSize = u_gradientSize / aspect;\n    float size = u_size / aspect;\n    float radius = u_blurRadius * smoothstep(\n        0.0,\n        1.0,\n        (abs(pointDistance) - size) / gradientSize\n    );\n\n    float percent;\n    float weight;\n    vec4 samplePix;\n\n    float lod = max(log2(radius / blurSteps), 0.0);\n    for (float t = -blurSteps; t <= blurSteps; t++) {\n        percent = t / blurSteps;\n\n        samplePix = textureVirtualMipMap2D(u_image, v_texCoord + u_delta * percent * radius / u_texSize, lod);\n\n        weight = (1.0 - abs(percent));\n        color += samplePix * weight;\n        total += weight;\n    }\n\n    color /= max(total, EPSILON);\n\n    gl_FragColor = clamp(color, 0.0, 1.0);\n}"));
    }

    /**
     * The shader tags some uniforms #ABSOLUTE or #RELATIVE, and each of those has two setters. One
     * converts the value first: convertAbsolute for the blur radius, convertRelative for size,
     * gradient size and start position. The RawData variant uploads the value unchanged.
     */
    public void setUniformBlurRadius(float blurRadius) {
        setUniformBlurRadiusRawData(convertAbsolute(blurRadius));
    }

    public void setUniformBlurRadiusRawData(float blurRadius) {
        if (u_blurRadius_handle == -1) {
            u_blurRadius_handle = getUniform("u_blurRadius");
        }
        GLES20.glUniform1f(u_blurRadius_handle, blurRadius);
    }

    public void setUniformSize(float size) {
        setUniformSizeRawData(convertRelative(size));
    }

    public void setUniformSizeRawData(float size) {
        if (u_size_handle == -1) {
            u_size_handle = getUniform("u_size");
        }
        GLES20.glUniform1f(u_size_handle, size);
    }

    /**
     * The shader divides the pixel step by u_texSize to get texture units, and takes x / y as the
     * aspect ratio, so neither component may be 0.
     */
    public void setUniformTexSize(float v0, float v1) {
        if (u_texSize_handle == -1) {
            u_texSize_handle = getUniform("u_texSize");
        }
        GLES20.glUniform2f(u_texSize_handle, v0, v1);
    }

    /**
     * Uploads the first two floats of values as one vec2.
     */
    public void setUniformTexSize(float[] values) {
        if (u_texSize_handle == -1) {
            u_texSize_handle = getUniform("u_texSize");
        }
        GLES20.glUniform2fv(u_texSize_handle, 1, values, 0);
    }

    /**
     * u_delta sets the blur direction: each tap moves u_delta * percent * radius pixels, so (1, 0)
     * spreads samples horizontally over ±radius pixels.
     */
    public void setUniformDelta(float v0, float v1) {
        if (u_delta_handle == -1) {
            u_delta_handle = getUniform("u_delta");
        }
        GLES20.glUniform2f(u_delta_handle, v0, v1);
    }

    public void setUniformDelta(float[] values) {
        if (u_delta_handle == -1) {
            u_delta_handle = getUniform("u_delta");
        }
        GLES20.glUniform2fv(u_delta_handle, 1, values, 0);
    }

    public void setUniformGradientSize(float gradientSize) {
        setUniformGradientSizeRawData(convertRelative(gradientSize));
    }

    public void setUniformGradientSizeRawData(float gradientSize) {
        if (u_gradientSize_handle == -1) {
            u_gradientSize_handle = getUniform("u_gradientSize");
        }
        GLES20.glUniform1f(u_gradientSize_handle, gradientSize);
    }

    /**
     * The shader declares u_image through a virtualMipMap2D directive rather than a plain uniform.
     * The texture is therefore bound through texu_image on unit 0, and the per-level rectangles go
     * to lodRectu_image.
     */
    public void setUniformImage(GlVirtualMipMapTexture image) {
        if (texu_image_handle == -1) {
            texu_image_handle = getUniform("texu_image");
        }
        if (lodRectu_image_handle == -1) {
            lodRectu_image_handle = getUniform("lodRectu_image");
        }
        image.bindTexture(texu_image_handle, GLES20.GL_TEXTURE0);
        image.getOffset();
        int[] lodRectValues = image.getLodRectValues();
        // Uploads getLodCount() ivec4 entries, so the rectangle array must hold at least four ints
        // per level.
        GLES20.glUniform4iv(lodRectu_image_handle, image.getLodCount(), lodRectValues, 0);

    }

    /**
     * The vertex shader computes (texCoord - offset.xy) / (1 - offset.xy - offset.zw); with 0.1 in
     * every component, 0.1 maps to 0 and 0.9 to 1.
     */
    public void setOffset(float v0, float v1, float v2, float v3) {
        if (offset_handle == -1) {
            offset_handle = getUniform("offset");
        }
        GLES20.glUniform4f(offset_handle, v0, v1, v2, v3);
    }

    public void setOffset(float[] values) {
        if (offset_handle == -1) {
            offset_handle = getUniform("offset");
        }
        GLES20.glUniform4fv(offset_handle, 1, values, 0);
    }

    public void setUniformStartPosition(float v0, float v1) {
        setUniformStartPositionRawData(convertRelative(v0, v1));
    }

    public void setUniformStartPositionRawData(float v0, float v1) {
        if (u_startPosition_handle == -1) {
            u_startPosition_handle = getUniform("u_startPosition");
        }
        GLES20.glUniform2f(u_startPosition_handle, v0, v1);
    }

    public void setUniformStartPositionRawData(float[] values) {
        if (u_startPosition_handle == -1) {
            u_startPosition_handle = getUniform("u_startPosition");
        }
        GLES20.glUniform2fv(u_startPosition_handle, 1, values, 0);
    }

    /**
     * Clearing every cached location makes each setter look its uniform up again on next use.
     */
    @Override
    public void onHandlesInvalid() {
        u_blurRadius_handle = -1;
        u_size_handle = -1;
        u_texSize_handle = -1;
        u_delta_handle = -1;
        u_gradientSize_handle = -1;
        u_image_handle = -1;

        texu_image_handle = -1;
        lodRectu_image_handle = -1;

        offset_handle = -1;
        u_startPosition_handle = -1;
    }
}
