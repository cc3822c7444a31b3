/*
 * Edits the text of a text layer. On attach it captures the selected text layer, if any, fills the
 * input field with its text, focuses the field and shows the keyboard. When the panel is about to
 * detach it hides the keyboard and, unless changes are reverted, applies the trimmed text: an
 * existing layer is updated or, when emptied, removed, and with no layer a non-empty text becomes
 * a new selected layer. The captured layer is cleared in onDetached, so each attach starts from
 * the current selection.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.model.state.UiConfigText
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.model.state.UiStateText
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews

/**
 * The text input: edits the text of the selected text layer, or on accept adds a new text layer
 * with the configured font and colors and the last used alignment. Emptying a text removes it.
 */
open class TextToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {

    private val layerSettings = stateHandler[LayerListSettings::class.java]
    private val uiConfigText = stateHandler[UiConfigText::class.java]
    private val uiStateText = stateHandler[UiStateText::class.java]
    private var editText: EditText? = null
    /**
     * Captured once on attach rather than read again, so the text goes to the layer that was
     * selected when the panel opened, even if the selection changes meanwhile.
     */
    private var currentTextLayerSettings: TextLayerSettings? = null

    override fun getLayoutResource() = LAYOUT

    override fun getHistorySettings(): Array<Class<out Settings<*>>> = arrayOf(LayerListSettings::class.java)

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        currentTextLayerSettings = layerSettings.selected as? TextLayerSettings
        editText = panelView.findViewById<EditText>(R.id.textInputField)?.apply {
            setText(currentTextLayerSettings?.stickerConfig?.text.orEmpty())
            // Puts the cursor after the last character, ready to append.
            setSelection(text.length)
            imeOptions = EditorInfo.IME_ACTION_DONE
            // The done key navigates back through UiStateMenu, and returning true marks the editor
            // action as handled.
            setOnEditorActionListener { _, _, _ ->
                stateHandler[UiStateMenu::class.java].goBackwards(false)
                true
            }
            requestFocus()
            // Posted so the keyboard is requested after the focus request; if the service is not
            // an InputMethodManager, the safe cast skips the call.
            post { inputMethodManager(context)?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT) }
        }
    }

    override fun onBeforeDetach(panelView: View, revertChanges: Boolean): Int {
        editText?.let {
            // The keyboard is hidden whether the changes are kept or reverted.
            inputMethodManager(it.context)?.hideSoftInputFromWindow(it.windowToken, 0)
            // Applied before the base class saves the end state, so the history step holds it.
            if (!revertChanges) applyText(it.text.toString().trim())
        }
        return super.onBeforeDetach(panelView, revertChanges)
    }

    private fun applyText(text: String) {
        val current = currentTextLayerSettings
        // Worked cases: an existing layer with "" is removed; an existing layer with "Hi" gets the
        // new text; no layer with "Hi" creates a layer; no layer with "" does nothing.
        when {
            current != null && text.isEmpty() -> layerSettings.removeLayer(current)
            current != null -> current.stickerConfig.let {
                it.text = text
                // The config is changed in place, so the layer is told to refresh.
                current.refreshConfig()
            }
            text.isNotEmpty() -> {
                val font = stateHandler[AssetConfig::class.java].getAssetById(FontAsset::class.java, uiConfigText.defaultFontId)
                // A new text uses the configured default font and colors together with the
                // alignment stored in UiStateText.
                val config = TextStickerConfig(
                    text,
                    uiStateText.textAlignment,
                    font,
                    uiConfigText.getDefaultTextColor(),
                    uiConfigText.getDefaultTextBackgroundColor()
                )
                // The new layer is added and selected in one call, so later tools see it as the
                // current selection.
                layerSettings.addAndSelectLayer(stateHandler.createLayerSettingsModel(TextLayerSettings::class.java, config))
            }
        }
    }

    /**
     * The safe cast yields null instead of throwing, and both callers skip the call on null.
     */
    private fun inputMethodManager(context: Context) =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

    /**
     * Slides by the whole panel's height, unlike the list panels, which slide by their list's
     * height.
     */
    override fun createShowAnimator(panelView: View): Animator = AnimatorSet().apply {
        playTogether(
            ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
            ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0f)
        )
        addListener(SetHardwareAnimatedViews(panelView))
        duration = ANIMATION_DURATION.toLong()
    }

    override fun createExitAnimator(panelView: View): Animator = AnimatorSet().apply {
        playTogether(
            ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
            ObjectAnimator.ofFloat(panelView, "translationY", 0f, panelView.height.toFloat())
        )
        addListener(SetHardwareAnimatedViews(panelView))
        duration = ANIMATION_DURATION.toLong()
    }

    override fun onDetached() {
        // Drops the captured layer, so a later attach reads the selection anew.
        currentTextLayerSettings = null
    }

    companion object {
        const val TOOL_ID = "imgly_tool_text"
        private val LAYOUT = R.layout.imgly_panel_tool_text
    }
}
