/*
 * Lays out and draws one line of text with a tinted image beside it, on the left or right, or with
 * two images around it when a right image is set. imageSize scales the left image's dimensions
 * together with the text, measured at size 1000, so that both fit the row width. textFrame then
 * narrows the inherited text area by that image width on each side that holds an image.
 * calculateLayoutElements appends the image frames after the inherited text elements, and render
 * reads them back by index, so the order produced there must match what render expects.
 */
package ly.img.android.pesdk.backend.text_design.model.row.image

import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.kotlin_extension.drawTextAccurateInFrame
import ly.img.android.pesdk.backend.text_design.model.SizeValue
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.TextDesignUtils
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import ly.img.android.pesdk.kotlin_extension.drawImage
import ly.img.android.pesdk.kotlin_extension.setTintColorFilter

/**
 * Handles the TextDesignTemplates with one single Text and two images supposed to be left and right
 * of the given text.
 */
open class TextDesignRowImage(
        words: Words,
        width: Float,
        attributes: TextDesignAttributes,
        var leftImage: ImageSource? = null,
        var rightImage: ImageSource? = null,
        var imagePosition: ImagePosition = ImagePosition.left
) : TextDesignRowSingle(words, width, attributes) {

  val imageSize: SizeValue
    get() {
      // Both images are sized from the left image; with no left image the size starts at zero.
      val size = leftImage?.size ?: ImageSize.ZERO
      var imageWidth = size.width.toFloat()
      var imageHeight = size.height.toFloat()

      // When there is no text, the image keeps its unscaled pixel size.
      val text = words.joined(1).firstOrNull() ?: return SizeValue(size)
      // Text is measured at 1000, the same size render draws with, so the proportions match what
      // ends up on the canvas.
      val rect = DrawableFont(attributes.font).boundsOf(text, 1000f)
      val count = if (rightImage != null) 2f else 1f
      val calculatedSize = TextDesignUtils.fitTwoInWidth(frame.width,
          imageWidth * count, imageHeight, rect.width, rect.height)
      // The fitted width covers all images, so it is split per image; for example, a fitted width
      // of 200 with a right image set gives 100 per image.
      imageWidth = calculatedSize[0] / count
      imageHeight = calculatedSize[1]
      return SizeValue(imageWidth, imageHeight)
    }

  override val textFrame: MultiRect
    get() {
      val rect = MultiRect.obtain(super.textFrame)
      val imageSize = imageSize
      // With a single image, only the side holding it gives up the image width; with two images,
      // both sides do.
      if (rightImage == null) {
        if (imagePosition == ImagePosition.left) rect.left += imageSize.width
        else rect.right -= imageSize.width
      } else {
        rect.left += imageSize.width
        rect.right -= imageSize.width
      }
      return rect
    }

  override fun calculateLayoutElements(): MutableList<TextDesignElement> {
    val elements = super.calculateLayoutElements()
    val imageSize = imageSize
    // Add an element that holds the frame of the first image
    val imageFrame = MultiRect.obtain()
    imageFrame.top = frame.top
    imageFrame.left = frame.left
    imageFrame.right = imageFrame.left + imageSize.width
    imageFrame.bottom = imageFrame.top + imageSize.height
    // A lone image on the right is moved past the text frame, whose width already excludes the
    // image.
    if (rightImage == null && imagePosition == ImagePosition.right) {
      imageFrame.left += textFrame.width
    }
    elements.add(TextDesignElement("stickerClock", imageFrame, attributes.font))
    if (rightImage != null) {
      // Add a third element for the right image
      val element = elements.firstOrNull()
      if (element != null) {
        val imageFrame2 = MultiRect.obtain(imageFrame)
        // The copy is shifted by the first element's width minus its own width, relative to the
        // first image frame.
        imageFrame2.offset(element.frame.width - imageFrame2.width, imageFrame2.top)
        elements.add(TextDesignElement("stickerClock", imageFrame2, attributes.font))
      }
    }
    return elements
  }

  override fun render(canvas: Canvas) {
    // Relies on calculateLayoutElements having put the text first and the first image second;
    // with no text the first image is the only element.
    val hasText = elements.size > 1
    val textElement = elements[0]
    val clockElement = elements[if (hasText) 1 else 0]
    canvas.save()
    val text = textElement.text
    val drawableText = DrawableFont(textElement.font)
    val paint = TextPaint().apply {
      typeface = drawableText.font
      isAntiAlias = true
      isFilterBitmap = true
      textAlign = Paint.Align.LEFT
    }

    paint.textAlign = attributes.alignment
    paint.textSize = 1000f
    paint.color = attributes.textColor

    if (hasText) canvas.drawTextAccurateInFrame(text, paint, textFrame(textElement, 1000f), true)
    canvas.restore()

    val svgPaint = Paint().apply {
      isAntiAlias = true
      isFilterBitmap = true
    }
    // Images are tinted with the text color so they match the text.
    svgPaint.setTintColorFilter(attributes.textColor)

    //Draw Images
    leftImage?.let { image ->
      MultiRect.obtain(clockElement.frame).let { svgFrame ->
        canvas.drawImage(image, svgFrame, svgPaint, ImageDrawMode.FIT)
        // Only the copied frame is recycled after drawing, so the element's own frame stays
        // untouched.
        svgFrame.recycle()
      }
    }
    if (elements.size > 2) {
      val clockElement2 = elements[2]
      val clock2Frame = clockElement2.frame
      // This moves the stored element frame itself, so its left edge sits at the first element's
      // right edge.
      clock2Frame.offsetTo(elements[0].frame.right, clock2Frame.top)

      // If right image is null, we have only one image
      rightImage?.let { image ->
        MultiRect.obtain(clock2Frame).let { svgFrame ->
          canvas.drawImage(image, svgFrame, svgPaint, ImageDrawMode.FIT)
          svgFrame.recycle()
        }
      }
    }
  }

  enum class ImagePosition {
    left, right
  }
}
