package ly.img.android.opengl.canvas

import android.graphics.ColorMatrix
import android.graphics.RectF
import android.opengl.GLES20
import android.util.Log
import ly.img.android.opengl.textures.GlVirtualMipMapTexture

/**
 * A linked GL program. The fragment source may hold `#INPUT_TYPE` (sampler2D or
 * samplerExternalOES, see [setProgramConfig]), `virtualMipMap2D#name#` declarations and the
 * `#ABSOLUTE` / `#RELATIVE` unit markers of uniforms set through [convertAbsolute] / [convertRelative].
 */
abstract class GlProgram(
    private val vertexShader: GlVertexShader,
    private val fragmentShader: GlFragmentShader
) : GlObject() {

    /** Program names for a sampler2D input ([0]) and an external input ([1]), -1 until built. */
    private val programHandles = intArrayOf(-1, -1)
    private var inputIndex = 0
    private var useDynamicInput = false
    private val uniformNames = HashMap<Int, String>()

    /** Where the whole source image lies in the texture coordinates now drawn, for #RELATIVE values. */
    private val imageArea = RectF(0f, 0f, 1f, 1f)
    /** Texture pixels per source image pixel, for #ABSOLUTE values. */
    private var pixelScale = 1f

    init {
        deleteWhenCollected(programHandles) { handles -> handles.forEach { if (it > 0) GLES20.glDeleteProgram(it) } }
    }

    /** Any uniform handle cached by a subclass is stale now. */
    abstract fun onHandlesInvalid()

    /** Selects the sampler type of the image input: samplerExternalOES if [isExternalTexture]. */
    fun setProgramConfig(isExternalTexture: Boolean) {
        val index = if (isExternalTexture) 1 else 0
        if (index != inputIndex) {
            inputIndex = index
            uniformNames.clear()
            onHandlesInvalid()
            if (currentProgram === this) use()
        }
    }

    /** With dynamic input the program switches its sampler type to each texture bound to it. */
    fun setUseDynamicInput(dynamicInput: Boolean) {
        useDynamicInput = dynamicInput
    }

    /** Tells #RELATIVE and #ABSOLUTE values where the source image lies in the drawn texture. */
    fun setConversion(imageAreaInTexture: RectF, texturePixelsPerImagePixel: Float) {
        imageArea.set(imageAreaInTexture)
        pixelScale = texturePixelsPerImagePixel
    }

    protected fun convertAbsolute(value: Float): Float = value * pixelScale

    protected fun convertRelative(value: Float): Float = value * imageArea.width()

    protected fun convertRelative(x: Float, y: Float): FloatArray =
        floatArrayOf(imageArea.left + x * imageArea.width(), imageArea.top + y * imageArea.height())

    /** The program name of the current configuration, linked on first use; 0 if that failed. */
    val programHandle: Int
        get() {
            if (programHandles[inputIndex] == -1) programHandles[inputIndex] = link(inputIndex == 1)
            return programHandles[inputIndex]
        }

    fun use() {
        GLES20.glUseProgram(programHandle)
        currentProgram = this
    }

    fun getUniform(name: String): Int {
        val location = GLES20.glGetUniformLocation(programHandle, name)
        uniformNames[location] = name
        return location
    }

    fun getAttribute(name: String): Int = GLES20.glGetAttribLocation(programHandle, name)

    /** Draws this program over the whole viewport. */
    fun blitToViewPort() {
        val shape = viewportShape ?: GlShape(GlShape.FILL_VIEWPORT_VERTICES_DATA, true).also { viewportShape = it }
        shape.enable(this)
        shape.draw()
        shape.disable()
    }

    /**
     * Called when a texture is bound to [uniform]; with dynamic input a texture of the other
     * sampler type switches the program and the uniform is looked up again.
     */
    internal fun matchInputType(uniform: Int, isExternalTexture: Boolean): Int {
        if (!useDynamicInput || (inputIndex == 1) == isExternalTexture) return uniform
        val name = uniformNames[uniform] ?: return uniform
        setProgramConfig(isExternalTexture)
        return getUniform(name)
    }

    /** Fills [mat4] and [offset] with an Android 4x5 color matrix for `color * u_colorMatrix + u_colorOffset`. */
    protected fun convertColorMatrix(matrix: ColorMatrix?, mat4: FloatArray, offset: FloatArray) {
        val values = (matrix ?: ColorMatrix()).array
        for (row in 0 until 4) {
            for (column in 0 until 4) mat4[row * 4 + column] = values[row * 5 + column]
            offset[row] = values[row * 5 + 4] / 255f
        }
    }

    private fun link(externalInput: Boolean): Int {
        val vertex = vertexShader.compile(vertexShader.source)
        val fragment = fragmentShader.compile(prepareFragmentSource(fragmentShader.source, externalInput))
        if (vertex == 0 || fragment == 0) {
            GLES20.glDeleteShader(vertex)
            GLES20.glDeleteShader(fragment)
            return 0
        }
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertex)
        GLES20.glAttachShader(program, fragment)
        GLES20.glBindAttribLocation(program, ATTRIBUTE_POSITION, "a_position")
        GLES20.glBindAttribLocation(program, ATTRIBUTE_TEXTURE_COORDINATE, "a_texCoord")
        GLES20.glBindAttribLocation(program, ATTRIBUTE_BACKGROUND_COORDINATE, "a_backgroundTexCoord")
        GLES20.glLinkProgram(program)
        GLES20.glDeleteShader(vertex)
        GLES20.glDeleteShader(fragment)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) {
            Log.e("GlProgram", "Link failed: ${GLES20.glGetProgramInfoLog(program)}")
            GLES20.glDeleteProgram(program)
            return 0
        }
        return program
    }

    override fun onRelease() {
        programHandles.forEachIndexed { index, handle ->
            if (handle > 0) GLES20.glDeleteProgram(handle)
            programHandles[index] = -1
        }
        uniformNames.clear()
        onHandlesInvalid()
        if (currentProgram === this) currentProgram = null
    }

    override fun onRebound() {
        programHandles.fill(-1)
        uniformNames.clear()
        onHandlesInvalid()
    }

    companion object {
        const val ATTRIBUTE_POSITION = 0
        const val ATTRIBUTE_TEXTURE_COORDINATE = 1
        const val ATTRIBUTE_BACKGROUND_COORDINATE = 2

        /** The program last put in use on the GL thread. */
        @JvmStatic
        var currentProgram: GlProgram? = null
            private set

        private var viewportShape: GlShape? = null

        private val virtualMipMap = Regex("virtualMipMap2D#(\\w+)#")

        /** Resolves the input type, unit markers and virtual mip map declarations of [source]. */
        @JvmStatic
        fun prepareFragmentSource(source: String, externalInput: Boolean): String {
            var result = source
                .replace("#INPUT_TYPE", if (externalInput) "samplerExternalOES" else "sampler2D")
                .replace("#ABSOLUTE ", "")
                .replace("#RELATIVE ", "")
            virtualMipMap.findAll(source).map { it.groupValues[1] }.distinct().forEach { name ->
                result = result.replace("virtualMipMap2D#$name#", virtualMipMapDeclaration(name))
                    .replace(Regex("textureVirtualMipMap2D\\(\\s*$name\\s*,"), "textureVirtualMipMap2D_$name(")
            }
            return if (externalInput) "#extension GL_OES_EGL_image_external : require\n$result" else result
        }

        /**
         * Samples level rects of a [GlVirtualMipMapTexture] atlas: level 0 at (pad, pad) in the left
         * half, smaller levels stacked in the right half, so the atlas is 2 * (w + 2 pad) by h + 2 pad.
         */
        private fun virtualMipMapDeclaration(name: String): String {
            val count = GlVirtualMipMapTexture.MAX_LOD_COUNT
            return """
                |uniform sampler2D tex$name;
                |uniform ivec4 lodRect$name[$count];
                |vec4 virtualMipMapLevel_$name(float level, vec2 pos) {
                |    ivec4 r = lodRect$name[0];
                |    for (int i = 1; i < $count; i++) {
                |        if (float(i) <= level && lodRect$name[i].z > 0) r = lodRect$name[i];
                |    }
                |    ivec4 r0 = lodRect$name[0];
                |    vec2 atlas = vec2(2.0 * float(r0.z + 2 * r0.x), float(r0.w + 2 * r0.y));
                |    vec2 size = vec2(r.zw);
                |    vec2 p = vec2(r.xy) + clamp(pos * size, vec2(0.5), size - 0.5);
                |    return texture2D(tex$name, p / atlas);
                |}
                |vec4 textureVirtualMipMap2D_$name(vec2 pos, float lod) {
                |    float level = floor(lod);
                |    return mix(virtualMipMapLevel_$name(level, pos), virtualMipMapLevel_$name(level + 1.0, pos), lod - level);
                |}
                |""".trimMargin()
        }
    }
}
