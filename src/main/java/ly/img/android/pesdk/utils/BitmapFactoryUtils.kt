package ly.img.android.pesdk.utils

import android.content.res.Resources
import android.graphics.Bitmap
import android.util.TypedValue
import ly.img.android.PESDK

/** Bitmap helpers. */
object BitmapFactoryUtils {
  /** A transparent 1x1 bitmap, for "no image". Shared: never change or recycle it. */
  @JvmField
  val NOTHING_BITMAP: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

  /** True if the resource is a GIF file. */
  @JvmStatic
  fun checkIsGifResource(resourceId: Int): Boolean = resourceFileName(resourceId)?.endsWith(".gif") == true

  /** True if the resource is an XML drawable. */
  @JvmStatic
  fun checkIsXMLResource(resourceId: Int): Boolean = resourceFileName(resourceId)?.endsWith(".xml") == true

  // The file of a resource, e.g. "res/drawable-nodpi/photo.png".
  private fun resourceFileName(resourceId: Int): String? = try {
    TypedValue().also { PESDK.getAppResource().getValue(resourceId, it, true) }.string?.toString()?.lowercase()
  } catch (e: Resources.NotFoundException) {
    null
  }
}
