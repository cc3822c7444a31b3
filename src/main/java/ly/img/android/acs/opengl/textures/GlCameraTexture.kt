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

    /** The SurfaceTexture for the camera; null until the texture exists on the GL thread. */
    var surfaceTexture: SurfaceTexture? = null
        private set

    /** The preview size, as the camera delivers it. */
    override var textureWidth: Int = 1
    override var textureHeight: Int = 1

    override fun isExternalTexture(): Boolean = true

    override fun onAttach(handle: Int) {
        surfaceTexture = SurfaceTexture(handle)
    }

    override fun updateTexture(): Boolean {
        attach()
        val texture = surfaceTexture ?: return false
        texture.updateTexImage()
        return true
    }

    override fun onRelease() {
        surfaceTexture?.release()
        surfaceTexture = null
        super.onRelease()
    }
}
