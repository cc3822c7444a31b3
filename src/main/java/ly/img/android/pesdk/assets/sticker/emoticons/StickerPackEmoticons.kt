/*
 * Lists four emoticon stickers, each with the NO_OPTIONS mode, in two forms. One list holds assets
 * for the asset config, and the other holds items under the same ids for the sticker tool.
 * getStickerCategory groups the items into one category. The two lists pair up by id, so a sticker
 * that is added, removed or renamed has to change in both, or the tool offers an item that has no
 * asset behind it.
 */
package ly.img.android.pesdk.assets.sticker.emoticons

import ly.img.android.R
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem

/** Emoticon stickers, in their own colors. */
object StickerPackEmoticons {
    /**
     * Category id for this pack; it must stay distinct from the animated and shapes pack ids so
     * the categories don't collide.
     */
    const val CATEGORY_ID = "imgly_sticker_category_emoticons"

    /** The sticker assets, to add to the asset config. */
    @JvmStatic
    fun getStickerAssets(): List<ImageStickerAsset> = listOf(
        ImageStickerAsset("imgly_sticker_emoticons_grin", R.drawable.imgly_sticker_emoticons_grin, ImageStickerAsset.OPTION_MODE.NO_OPTIONS),
        ImageStickerAsset("imgly_sticker_emoticons_wink", R.drawable.imgly_sticker_emoticons_wink, ImageStickerAsset.OPTION_MODE.NO_OPTIONS),
        ImageStickerAsset("imgly_sticker_emoticons_laugh", R.drawable.imgly_sticker_emoticons_laugh, ImageStickerAsset.OPTION_MODE.NO_OPTIONS),
        ImageStickerAsset("imgly_sticker_emoticons_sad", R.drawable.imgly_sticker_emoticons_sad, ImageStickerAsset.OPTION_MODE.NO_OPTIONS)
    )

    /** One item per asset of [getStickerAssets]. */
    @JvmStatic
    fun getStickerPack(): List<ImageStickerItem> = listOf(
        ImageStickerItem("imgly_sticker_emoticons_grin", "Grin", ImageSource.create(R.drawable.imgly_sticker_emoticons_grin)),
        ImageStickerItem("imgly_sticker_emoticons_wink", "Wink", ImageSource.create(R.drawable.imgly_sticker_emoticons_wink)),
        ImageStickerItem("imgly_sticker_emoticons_laugh", "Laugh", ImageSource.create(R.drawable.imgly_sticker_emoticons_laugh)),
        ImageStickerItem("imgly_sticker_emoticons_sad", "Sad", ImageSource.create(R.drawable.imgly_sticker_emoticons_sad))
    )

    /**
     * Every call makes a new category object, named Emoticons. Its icon is the grin sticker and
     * its items come from a new getStickerPack list, so changes to that list show up here without
     * further edits.
     */
    @JvmStatic
    fun getStickerCategory(): StickerCategoryItem =
        StickerCategoryItem(CATEGORY_ID, "Emoticons", ImageSource.create(R.drawable.imgly_sticker_emoticons_grin), getStickerPack())
}
