/*
 * Shows a dimmed overlay with an indeterminate spinner and, during exports, a percent label. The
 * overlay starts gone and registers with the StateHandler while attached. onExportStateChanged
 * alone decides visibility, from both the export and the loading flag of the progress state. It
 * then refreshes the percent through onExportProgressChanged.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.math.roundToInt
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Dims the editor while it loads its source or exports; during an export it shows how far the
 * export got, in percent.
 */
open class ProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val progressBar = ProgressBar(context).apply { isIndeterminate = true }
    private val percentView = TextView(context).apply {
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
    }

    init {
        // Alpha 153 of 255 gives a 60 % black veil over the editor.
        setBackgroundColor(Color.argb(153, 0, 0, 0))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(progressBar)
            addView(percentView)
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Hidden until a progress state reports loading or exporting.
        visibility = GONE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        StateHandler.findInViewContext(context).registerSettingsEventListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        StateHandler.findInViewContext(context).unregisterSettingsEventListener(this)
    }

    /** Shown while loading or exporting; the percentage only while exporting. */
    open fun onExportStateChanged(progressState: ProgressState) {
        val isExporting = progressState.isExportRunning()
        visibility = if (isExporting || progressState.isLoadingRunning()) VISIBLE else GONE
        percentView.visibility = if (isExporting) VISIBLE else GONE
        // The label is filled at once, so it doesn't keep the previous export's number until the
        // next progress event.
        if (isExporting) onExportProgressChanged(progressState)
    }

    open fun onExportProgressChanged(progressState: ProgressState) {
        // E.g. an export progress of 0.456 becomes 45.6, rounds to 46 and reads "46 %".
        percentView.text = "${(progressState.exportProgress * 100).roundToInt()} %"
    }
}
