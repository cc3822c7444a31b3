/*
 * Lists four shape stickers in the SOLID_STICKER mode, which fits the single solid color the class
 * comment describes. One list holds assets for the asset config, and the other holds items for the
 * sticker tool, and getStickerCategory groups the items. Items find their assets only by id, so
 * any added, removed or renamed sticker needs the same change in both lists.
 */
package ly.img.android.pesdk.assets.sticker.shapes

import ly.img.android.R
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem

/** Shape stickers, colored in one solid color. */
object StickerPackShapes {
    /**
     * Category id for this pack; it differs from the emoticons and animated ids, so each category
     * stays apart from the others.
     */
    const val CATEGORY_ID = "imgly_sticker_category_shapes"

    /** The sticker assets, to add to the asset config. */
    @JvmStatic
    fun getStickerAssets(): List<ImageStickerAsset> = listOf(
        ImageStickerAsset("imgly_sticker_shapes_arrow", R.drawable.imgly_sticker_shapes_arrow, ImageStickerAsset.OPTION_MODE.SOLID_STICKER),
        ImageStickerAsset("imgly_sticker_shapes_badge", R.drawable.imgly_sticker_shapes_badge, ImageStickerAsset.OPTION_MODE.SOLID_STICKER),
        ImageStickerAsset("imgly_sticker_shapes_heart", R.drawable.imgly_sticker_shapes_heart, ImageStickerAsset.OPTION_MODE.SOLID_STICKER),
        ImageStickerAsset("imgly_sticker_shapes_star", R.drawable.imgly_sticker_shapes_star, ImageStickerAsset.OPTION_MODE.SOLID_STICKER)
    )

    /** One item per asset of [getStickerAssets]. */
    @JvmStatic
    fun getStickerPack(): List<ImageStickerItem> = listOf(
        ImageStickerItem("imgly_sticker_shapes_arrow", "Arrow", ImageSource.create(R.drawable.imgly_sticker_shapes_arrow)),
        ImageStickerItem("imgly_sticker_shapes_badge", "Badge", ImageSource.create(R.drawable.imgly_sticker_shapes_badge)),
        ImageStickerItem("imgly_sticker_shapes_heart", "Heart", ImageSource.create(R.drawable.imgly_sticker_shapes_heart)),
        ImageStickerItem("imgly_sticker_shapes_star", "Star", ImageSource.create(R.drawable.imgly_sticker_shapes_star))
    )

    /**
     * Builds a new category, named Shapes, on each call. The arrow sticker serves as its icon, and
     * the items come from a fresh getStickerPack list.
     */
    @JvmStatic
    fun getStickerCategory(): StickerCategoryItem =
        StickerCategoryItem(CATEGORY_ID, "Shapes", ImageSource.create(R.drawable.imgly_sticker_shapes_arrow), getStickerPack())
}
