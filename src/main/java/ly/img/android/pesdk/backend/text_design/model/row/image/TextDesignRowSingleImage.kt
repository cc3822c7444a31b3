/*
 * Builds a row that holds no text and only shows one decorative image, centred at its own aspect
 * in the row's frame and tinted with the row's tint color. The row's height is given by the caller
 * instead of being measured from text. The companion holds the four images such rows can show.
 */
package ly.img.android.pesdk.backend.text_design.model.row.image

import android.graphics.Canvas
import android.graphics.Paint
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import ly.img.android.pesdk.kotlin_extension.drawImage
import ly.img.android.pesdk.kotlin_extension.setTintColorFilter

/**
 * A row without text that shows one decorative [image], centred at its aspect and tinted in the
 * row's tint color.
 */
class TextDesignRowSingleImage(width: Float, height: Float, val image: ImageSource) :
    TextDesignRow(Words(), width, TextDesignAttributes(TextDesignAttributes.DUMMY.font)) {

    init {
        // Taken as given, since an empty row has no text to size it by.
        size.height = height
    }

    /**
     * One element with empty text over the whole frame, so layout code still sees the row's area
     * without any glyphs.
     */
    override fun calculateLayoutElements(): List<TextDesignElement> = listOf(TextDesignElement("", frame, attributes.font))

    override fun render(canvas: Canvas) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // The image is drawn in the tint color of the attributes, not in its own colors.
        paint.setTintColorFilter(attributes.tintColor)
        val rect = frame
        canvas.drawImage(image, rect, paint, ImageDrawMode.CENTER)
        // The frame rect is handed back once the image is drawn.
        rect.recycle()
    }

    companion object {
        /**
         * Each image is loaded from a drawable resource and shared by all rows that use it.
         */
        @JvmField
        val decorative1: ImageSource = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_03)
        @JvmField
        val decorative2: ImageSource = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_04)
        @JvmField
        val decorative3: ImageSource = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_07)
        @JvmField
        val decorative4: ImageSource = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_08)
    }
}
