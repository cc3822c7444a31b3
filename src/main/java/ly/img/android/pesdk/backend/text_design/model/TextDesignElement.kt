/*
 * Text placed in a frame with a font, where scale, defaulting to 1, is the only property
 * changeable after construction.
 */
package ly.img.android.pesdk.backend.text_design.model

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.FontAsset

data class TextDesignElement(
    val text: String,
    val frame: MultiRect,
    val font: FontAsset,
    var scale: Float = 1f,
    val fixOffset: Boolean = false
)
