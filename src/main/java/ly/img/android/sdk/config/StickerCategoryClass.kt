package ly.img.android.sdk.config

/**
 * A sticker category: a built-in one by [identifier] (its name and thumbnail may be replaced), or,
 * with [items], a category of those stickers.
 */
class StickerCategoryClass(
    var identifier: String? = null,
    var name: String? = null,
    var thumbnailURI: UriValue? = null,
    var items: Array<ImgLySticker>? = null,
    var provider: StickerProvider? = null
)
