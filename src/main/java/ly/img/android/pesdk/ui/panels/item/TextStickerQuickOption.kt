package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel

/**
 * A quick option of the text tool, named by its id (an `R.id.btn_text_*` id) alone.
 */
open class TextStickerQuickOption : QuickOptionItem {
    constructor(id: Int) : super(id, TextStickerOption.labelOf(id), icon(TextStickerOption.iconOf(id)))

    protected constructor(parcel: Parcel) : super(parcel)

    companion object {
        @JvmField
        val CREATOR = creator { TextStickerQuickOption(it) }
    }
}
