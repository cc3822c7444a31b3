package ly.img.android.pesdk.ui.sticker.custom

import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * Receives the sticker that a [CustomStickersFragment] lets the user pick.
 */
fun interface CustomStickerSelectedListener {
    fun onStickerSelected(imageSource: ImageSource)
}
