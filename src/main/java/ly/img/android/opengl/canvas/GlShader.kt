package ly.img.android.opengl.canvas

import android.opengl.GLES20
import android.util.Log

/** GLSL source of one shader stage; [GlProgram] compiles it for each input configuration. */
abstract class GlShader(val source: String, private val shaderType: Int) {

    /** Compiles [preparedSource] and returns the shader name, 0 on failure; GL thread only. */
    fun compile(preparedSource: String): Int {
        val shader = GLES20.glCreateShader(shaderType)
        if (shader == 0) return 0
        GLES20.glShaderSource(shader, preparedSource)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            Log.e("GlShader", "Compile failed: ${GLES20.glGetShaderInfoLog(shader)}\n$preparedSource")
            GLES20.glDeleteShader(shader)
            return 0
        }
        return shader
    }
}

class GlVertexShader(source: String) : GlShader(source, GLES20.GL_VERTEX_SHADER)

class GlFragmentShader(source: String) : GlShader(source, GLES20.GL_FRAGMENT_SHADER)
