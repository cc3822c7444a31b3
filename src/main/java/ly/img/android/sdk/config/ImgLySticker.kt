package ly.img.android.sdk.config

/**
 * A sticker of a [StickerCategoryClass]: the id of a built-in sticker, or a new sticker from
 * [stickerURI].
 */
class ImgLySticker(
    var identifier: String? = null,
    var name: String? = null,
    var thumbnailURI: UriValue? = null,
    var stickerURI: UriValue? = null,
    var tintMode: TintMode? = null
)
