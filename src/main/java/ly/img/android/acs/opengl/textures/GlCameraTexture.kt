package ly.img.android.acs.opengl.textures

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import ly.img.android.opengl.textures.AsyncTextureInterface
import ly.img.android.opengl.textures.GlTexture

/**
 * The external texture the camera preview is streamed into: the camera renders into
 * [surfaceTexture], [updateTexture] latches its newest frame on the GL thread.
 */
class GlCameraTexture : GlTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES), AsyncTextureInterface {

    /** The SurfaceTexture for the camera; made detached, it joins the GL context when the texture is first used. */
    val surfaceTexture = SurfaceTexture(false)

    /** The preview size, as the camera delivers it. */
    override var textureWidth: Int = 1
    override var textureHeight: Int = 1

    override fun isExternalTexture(): Boolean = true

    override fun onAttach(handle: Int) {
        surfaceTexture.attachToGLContext(handle)
    }

    override fun updateTexture(): Boolean {
        attach()
        if (textureHandle == -1) return false
        surfaceTexture.updateTexImage()
        return true
    }

    override fun onRelease() {
        // Detaching deletes the texture name; the SurfaceTexture attaches again in a new context.
        if (textureHandle != -1) surfaceTexture.detachFromGLContext()
        super.onRelease()
    }
}
