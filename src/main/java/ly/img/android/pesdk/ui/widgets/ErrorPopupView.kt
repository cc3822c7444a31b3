package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.view.View

/**
 * An error message over the whole editor with a single button; the listener gets true once the
 * user took note of it (false if it was closed with back).
 */
open class ErrorPopupView(context: Context) : ConfirmPopupView(context) {

    override fun setListener(listener: (Boolean) -> Unit): ErrorPopupView = apply { super.setListener(listener) }

    fun show(title: String, message: String, parent: View) =
        show(parent, title, message, context.getString(android.R.string.ok), null)
}
