package ly.img.android.sdk.config

/** An ARGB color given in the configuration. */
class ColorValue(var value: Int? = null)

/** A named color of a color list. */
class ColorPalette(var name: String? = null, var color: ColorValue? = null)
