/*
 * Gson data holders for one sticker's renditions, each filled from a JSON object by the key names
 * in its annotations. Every field is nullable because Gson leaves a property null when its key is
 * absent. Width and height are kept as strings, so a caller must parse them before using them as
 * pixel sizes (for example, "200".toInt() gives 200) and must handle null or non-numeric text.
 */
package ly.img.android.pesdk.giphy.data

import com.google.gson.annotations.SerializedName

// The renditions of a GIPHY sticker (see Images): an image file, or for the video ones an mp4 file,
// with its size in pixels.

data class Downsized(@SerializedName("url") val url: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

/**
 * Same three keys as Downsized. Two instances with equal url, width and height compare equal,
 * since data classes compare all constructor values.
 */
data class DownsizedLarge(@SerializedName("url") val url: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

data class DownsizedMedium(@SerializedName("url") val url: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

data class DownsizedSmall(@SerializedName("url") val url: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

data class DownsizedStill(@SerializedName("url") val url: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

/**
 * The FixedHeight and FixedWidth classes below repeat this url, width and height shape; only the
 * class name differs.
 */
data class FixedHeight(@SerializedName("url") val url: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

data class FixedHeightDownsampled(@SerializedName("url") val url: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

data class FixedHeightSmall(@SerializedName("url") val url: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

data class FixedHeightSmallStill(@SerializedName("url") val url: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

data class FixedHeightStill(@SerializedName("url") val url: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

data class FixedWidth(@SerializedName("url") val url: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

data class FixedWidthDownsampled(@SerializedName("url") val url: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

data class FixedWidthSmall(@SerializedName("url") val url: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

data class FixedWidthSmallStill(@SerializedName("url") val url: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

data class FixedWidthStill(@SerializedName("url") val url: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

/**
 * Reads the mp4 key instead of url. Gson skips a url key on this object, so mp4 stays null when
 * only a url is present.
 */
data class Hd(@SerializedName("mp4") val mp4: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

/**
 * Keyed by mp4, like Hd.
 */
data class Looping(@SerializedName("mp4") val mp4: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

data class Original(@SerializedName("url") val url: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

/**
 * The mp4 counterpart of Original, with the same width and height keys.
 */
data class OriginalMp4(@SerializedName("mp4") val mp4: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

data class OriginalStill(@SerializedName("url") val url: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

/**
 * Keyed by mp4, unlike PreviewGif and PreviewWebp below.
 */
data class Preview(@SerializedName("mp4") val mp4: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

data class PreviewGif(@SerializedName("url") val url: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

data class PreviewWebp(@SerializedName("url") val url: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)

/**
 * Like the other still renditions it holds only a url, and width and height stay null if their
 * keys are absent.
 */
data class WStill(@SerializedName("url") val url: String?, @SerializedName("width") val width: String?, @SerializedName("height") val height: String?)
