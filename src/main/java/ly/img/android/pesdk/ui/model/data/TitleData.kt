package ly.img.android.pesdk.ui.model.data

import androidx.annotation.StringRes

/**
 * The title that the editor shows while the tool with this id is open.
 */
class TitleData(@JvmField val id: String, @JvmField @field:StringRes val titleRes: Int)
