package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import ly.img.android.pesdk.ui.R

/**
 * A question over the whole editor, with a confirm and a cancel button. It lies over its parent
 * view until the user answers; the listener gets true for confirm and false for cancel or back.
 */
open class ConfirmPopupView(context: Context) : FrameLayout(context) {

    private var listener: ((Boolean) -> Unit)? = null
    private val density = resources.displayMetrics.density
    private val titleView = TextView(context).apply { textSize = 18f }
    private val messageView = TextView(context).apply { textSize = 15f }
    private val confirmButton = Button(context).apply { setOnClickListener { answer(true) } }
    private val cancelButton = Button(context).apply { setOnClickListener { answer(false) } }

    init {
        setBackgroundColor(Color.argb(153, 0, 0, 0))
        isClickable = true
        val padding = (16 * density).toInt()
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding / 2)
            background = GradientDrawable().apply {
                setColor(context.getColor(R.color.imgly_background_color))
                cornerRadius = 8 * density
            }
            titleView.setTextColor(Color.WHITE)
            messageView.setTextColor(Color.WHITE)
            addView(titleView)
            addView(messageView, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = padding / 2 })
            addView(LinearLayout(context).apply {
                gravity = Gravity.END
                addView(cancelButton)
                addView(confirmButton)
            }, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = padding })
        }
        addView(card, LayoutParams(MATCH, WRAP, Gravity.CENTER).apply { setMargins(padding * 2, 0, padding * 2, 0) })
    }

    open fun setListener(listener: (Boolean) -> Unit): ConfirmPopupView = apply { this.listener = listener }

    /**
     * Shows the popup over [parent] (or over its root view if [parent] holds no children). A null
     * [title] or [cancelText] leaves the title or the cancel button out.
     */
    @JvmOverloads
    open fun show(
        parent: View,
        title: String? = null,
        message: String? = null,
        confirmText: String = context.getString(android.R.string.ok),
        cancelText: String? = context.getString(android.R.string.cancel),
    ) = apply {
        titleView.text = title
        titleView.visibility = if (title == null) View.GONE else View.VISIBLE
        messageView.text = message
        messageView.visibility = if (message == null) View.GONE else View.VISIBLE
        confirmButton.text = confirmText
        cancelButton.text = cancelText
        cancelButton.visibility = if (cancelText == null) View.GONE else View.VISIBLE
        val group = parent as? ViewGroup ?: parent.rootView as ViewGroup
        group.addView(this, ViewGroup.LayoutParams(MATCH, MATCH))
    }

    /** Closes the popup and tells the listener the answer. */
    fun answer(confirmed: Boolean) {
        (parent as? ViewGroup)?.removeView(this)
        listener?.invoke(confirmed)
        listener = null
    }

    companion object {
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

        /** Answers the topmost open popup under [rootView] with cancel; false if none is open. */
        @JvmStatic
        fun onBackPressed(rootView: View): Boolean {
            val popup = findPopup(rootView) ?: return false
            popup.answer(false)
            return true
        }

        private fun findPopup(view: View): ConfirmPopupView? {
            if (view is ConfirmPopupView) return view
            if (view is ViewGroup) {
                for (i in view.childCount - 1 downTo 0) {
                    findPopup(view.getChildAt(i))?.let { return it }
                }
            }
            return null
        }
    }
}
