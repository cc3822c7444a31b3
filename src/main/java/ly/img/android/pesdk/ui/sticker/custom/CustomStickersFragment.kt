package ly.img.android.pesdk.ui.sticker.custom

import androidx.fragment.app.Fragment

/**
 * A fragment that a custom sticker category shows inside the sticker tool instead of its sticker
 * grid, e.g. a search of a sticker service. The sticker tool creates it (it needs a public no-arg
 * constructor) and sets the listener that adds the picked sticker.
 */
abstract class CustomStickersFragment : Fragment() {

    lateinit var stickerSelectedListener: CustomStickerSelectedListener

    /** The sticker tool closed; the fragment is removed right after. */
    open fun onStickerPanelClosed() {}
}
