package ly.img.android.opengl.textures

/** A texture whose content is prepared off the GL thread and moved into GL memory on demand. */
interface AsyncTextureInterface {
    /** Uploads pending content on the GL thread; false if the texture has no usable content. */
    fun updateTexture(): Boolean
}
