/*
 * Lists three animated stickers twice: once as assets with no options for the asset config, and
 * once as items under the same ids for the sticker tool. getStickerCategory wraps those items in
 * one category. Items are matched to assets by id, so a sticker added, removed or renamed in one
 * list needs the same change in the other.
 */
package ly.img.android.pesdk.assets.sticker.animated

import ly.img.android.R
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem

/** Animated (GIF) stickers. */
object StickerPackAnimated {
    /**
     * Id of the category that getStickerCategory builds; it differs from the ids of the other
     * sticker packs shown.
     */
    const val CATEGORY_ID = "imgly_sticker_category_animated"

    /** The sticker assets, to add to the asset config. */
    @JvmStatic
    fun getStickerAssets(): List<ImageStickerAsset> = listOf(
        ImageStickerAsset("imgly_sticker_animated_camera", R.drawable.imgly_sticker_animated_camera, ImageStickerAsset.OPTION_MODE.NO_OPTIONS),
        ImageStickerAsset("imgly_sticker_animated_clouds", R.drawable.imgly_sticker_animated_clouds, ImageStickerAsset.OPTION_MODE.NO_OPTIONS),
        ImageStickerAsset("imgly_sticker_animated_rain", R.drawable.imgly_sticker_animated_rain, ImageStickerAsset.OPTION_MODE.NO_OPTIONS)
    )

    /** One item per asset of [getStickerAssets]. */
    @JvmStatic
    fun getStickerPack(): List<ImageStickerItem> = listOf(
        ImageStickerItem("imgly_sticker_animated_camera", "Camera", ImageSource.create(R.drawable.imgly_sticker_animated_camera)),
        ImageStickerItem("imgly_sticker_animated_clouds", "Clouds", ImageSource.create(R.drawable.imgly_sticker_animated_clouds)),
        ImageStickerItem("imgly_sticker_animated_rain", "Rain", ImageSource.create(R.drawable.imgly_sticker_animated_rain))
    )

    /**
     * Each call builds a new category, named Animated, with the camera sticker as its icon and a
     * fresh item list from getStickerPack.
     */
    @JvmStatic
    fun getStickerCategory(): StickerCategoryItem =
        StickerCategoryItem(CATEGORY_ID, "Animated", ImageSource.create(R.drawable.imgly_sticker_animated_camera), getStickerPack())
}
