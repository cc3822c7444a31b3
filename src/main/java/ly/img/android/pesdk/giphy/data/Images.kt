/*
 * Holds the renditions listed in one parsed JSON object, with one nullable property per JSON key,
 * each typed by its own class from this package. Gson fills it by matching each @SerializedName
 * key. The class has no logic or shared state, so callers just read the properties after parsing.
 */
package ly.img.android.pesdk.giphy.data

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, and a key absent from the JSON leaves its property null instead of
 * failing the parse, so callers must check each property before use. The annotations fix each JSON
 * key apart from the Kotlin name: renaming a property keeps parsing intact, while editing a string
 * breaks it. The last key starts with a digit, so its property name differs from the key.
 */
data class Images(
    @SerializedName("downsized")
    val downsized: Downsized?,
    @SerializedName("downsized_large")
    val downsizedLarge: DownsizedLarge?,
    @SerializedName("downsized_medium")
    val downsizedMedium: DownsizedMedium?,
    @SerializedName("downsized_small")
    val downsizedSmall: DownsizedSmall?,
    @SerializedName("downsized_still")
    val downsizedStill: DownsizedStill?,
    @SerializedName("fixed_height")
    val fixedHeight: FixedHeight?,
    @SerializedName("fixed_height_downsampled")
    val fixedHeightDownsampled: FixedHeightDownsampled?,
    @SerializedName("fixed_height_small")
    val fixedHeightSmall: FixedHeightSmall?,
    @SerializedName("fixed_height_small_still")
    val fixedHeightSmallStill: FixedHeightSmallStill?,
    @SerializedName("fixed_height_still")
    val fixedHeightStill: FixedHeightStill?,
    @SerializedName("fixed_width")
    val fixedWidth: FixedWidth?,
    @SerializedName("fixed_width_downsampled")
    val fixedWidthDownsampled: FixedWidthDownsampled?,
    @SerializedName("fixed_width_small")
    val fixedWidthSmall: FixedWidthSmall?,
    @SerializedName("fixed_width_small_still")
    val fixedWidthSmallStill: FixedWidthSmallStill?,
    @SerializedName("fixed_width_still")
    val fixedWidthStill: FixedWidthStill?,
    @SerializedName("hd")
    val hd: Hd?,
    @SerializedName("looping")
    val looping: Looping?,
    @SerializedName("original")
    val original: Original?,
    @SerializedName("original_mp4")
    val originalMp4: OriginalMp4?,
    @SerializedName("original_still")
    val originalStill: OriginalStill?,
    @SerializedName("preview")
    val preview: Preview?,
    @SerializedName("preview_gif")
    val previewGif: PreviewGif?,
    @SerializedName("preview_webp")
    val previewWebp: PreviewWebp?,
    @SerializedName("480w_still")
    val wStill: WStill?
)
