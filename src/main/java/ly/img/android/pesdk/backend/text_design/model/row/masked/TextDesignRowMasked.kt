/*
 * Draws a single text row over an image tinted with backgroundColor, either as a plain background
 * or as a mask with the text cut out. When unmasked, willRender picks black or white text and
 * paints the tinted image. When masked, didRender draws the tinted image with SRC_OUT over what is
 * already on the canvas. That keeps the image only where the canvas is transparent and clears
 * drawn pixels such as the text, leaving the text as holes.
 */
package ly.img.android.pesdk.backend.text_design.model.row.masked

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import ly.img.android.pesdk.kotlin_extension.drawImage
import ly.img.android.pesdk.kotlin_extension.setTintColorFilter

/**
 * Template that has a mask for the background so it can be inverted with text_design colors only.
 */
open class TextDesignRowMasked(
        words: Words,
        width: Float,
        attributes: TextDesignAttributes,
        protected val image: ImageSource?,
        imageInsets: MultiRect,
        protected val capInsets: Rect? = null,
        var backgroundColor: Int
) : TextDesignRowSingle(words, width, attributes) {
  var isUsedInInvertedLayout: Boolean = false
  var autoAdjustTextColor = true
  var masked = true

  init {
    // The constructor insets are copied into the inherited imageInsets, which both textFrame
    // overloads read.
    super.imageInsets.set(imageInsets)
  }

  override val textFrame: MultiRect
    get() {
      val rect = MultiRect.obtain(frame)
      rect.top += imageInsets.top
      rect.left += imageInsets.left
      rect.right -= imageInsets.right
      rect.bottom -= imageInsets.bottom
      return rect
    }

  /**
   * This returns true if the layout is drawn masked, either by its own setting or because it is used in an inverted layout.
   *
   * @see [isUsedInInvertedLayout]
   */
  val isMasked: Boolean
    get() = masked || isUsedInInvertedLayout

  override fun textFrame(element: TextDesignElement, fontSize: Float): MultiRect {
    val position: MultiRect = MultiRect.obtain(super.textFrame(element, fontSize))
    if (isMasked) {
      // Masked rows move the text up by the top inset; for example, a top inset of 12 shifts it up
      // by 12.
      position.offset(0f, -imageInsets.top)
    }
    return position
  }

  override fun willRender(canvas: Canvas) {
    // This only runs when unmasked. The sum check below reaches 765 only when every channel is
    // 255, so a color like 0xFFFEFFFF already gets white text, and alpha is ignored.
    if (autoAdjustTextColor && !isMasked) {
      // Use black text on a white background, white text otherwise
      if (Color.red(backgroundColor) + Color.green(backgroundColor) + Color.blue(backgroundColor) == 255 * 3) {
        attributes.textColor = Color.BLACK
      } else {
        attributes.textColor = Color.WHITE
      }
    }

    if (!isMasked && !isUsedInInvertedLayout && image != null) {
      val usedImage = image
      val framePaint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
      }
      framePaint.setTintColorFilter(backgroundColor)

      // The image is drawn over the whole row frame, not the inset text frame.
      canvas.drawImage(usedImage, frame, framePaint, ImageDrawMode.FIT, capInsets)
    }
  }

  override fun didRender(canvas: Canvas) {
    // The inherited didRender runs first, so anything it draws is also cut out by the mask below.
    super.didRender(canvas)

    if (isMasked || isUsedInInvertedLayout) {
      if (image != null) {
        val framePaint = Paint().apply {
          isAntiAlias = true
          isFilterBitmap = true
        }
        framePaint.setTintColorFilter(backgroundColor)
        framePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
        canvas.drawImage(image, frame, framePaint, ImageDrawMode.FIT, capInsets)
      }
    }
  }
}
