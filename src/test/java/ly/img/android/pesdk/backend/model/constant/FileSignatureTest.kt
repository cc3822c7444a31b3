/*
 * Checks FileSignature.readSignature against the first bytes of real encoded images. Android's
 * Bitmap encoder produces the JPEG, PNG and WebP heads, and javax ImageIO produces GIF and BMP,
 * which Bitmap.CompressFormat cannot write. A second test covers ftyp boxes, plain text and bytes
 * left at zero, which are all expected to give null except a HEIF brand.
 */
package ly.img.android.pesdk.backend.model.constant

import android.graphics.Bitmap
import android.graphics.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FileSignatureTest {

  // The first 12 bytes, as ImageSource.readFormat reads them.
  private fun head(bytes: ByteArray) = bytes.copyOf(12)

  /**
   * An 8 x 8 red bitmap is enough, since only the header bytes are read.
   */
  private fun android(format: Bitmap.CompressFormat) = ByteArrayOutputStream().also {
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(format, 90, it)
  }.toByteArray()

  /**
   * An 8 x 8 image of the given ImageIO format name, used for the formats Android can't encode.
   */
  private fun imageIo(format: String) = ByteArrayOutputStream().also {
    ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), format, it)
  }.toByteArray()

  @Test
  fun encodedImagesAreDetectedByTheirFirstBytes() {
    assertEquals(FileSignature.JPEG_JFIF, FileSignature.readSignature(head(android(Bitmap.CompressFormat.JPEG))))
    assertEquals(FileSignature.PNG, FileSignature.readSignature(head(android(Bitmap.CompressFormat.PNG))))
    assertEquals(FileSignature.WEBP, FileSignature.readSignature(head(android(Bitmap.CompressFormat.WEBP_LOSSY))))
    assertEquals(FileSignature.GIF89a, FileSignature.readSignature(head(imageIo("gif"))))
    assertEquals(FileSignature.BMP, FileSignature.readSignature(head(imageIo("bmp"))))
    // The XML text is cut to its first 12 bytes like the encoded images.
    assertEquals(FileSignature.XML, FileSignature.readSignature(head("<?xml version=\"1.0\"?>".toByteArray())))
  }

  @Test
  fun onlyHeifBrandsOfAnFtypBoxAreHeic() {
    // An MP4 has an ftyp box too, but not a HEIF brand.
    val mp4 = byteArrayOf(0, 0, 0, 0x18) + "ftypisom".toByteArray()
    // mp4 is exactly 12 bytes, 4 for the box size and 8 for the box type and brand, so only the
    // brand differs from the HEIC case below.
    assertNull(FileSignature.readSignature(mp4))
    assertEquals(FileSignature.HEIC, FileSignature.readSignature(byteArrayOf(0, 0, 0, 0x18) + "ftypheic".toByteArray()))
    // Text is cut to 12 bytes, so the check sees the same length as a real file head.
    assertNull(FileSignature.readSignature(head("plain text".toByteArray())))
    // Unfilled bytes stay zero, as when a file is shorter than the signature.
    assertNull(FileSignature.readSignature(ByteArray(12)))
  }
}
