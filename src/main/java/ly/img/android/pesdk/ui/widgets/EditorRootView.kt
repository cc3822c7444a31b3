/*
 * Blocks all touch input to the editor's views while a source is loading or an export runs. The
 * view registers with the editor's StateHandler only while it is attached. Its two progress
 * callbacks store flags that both touch overrides read. The flags start false, so touches pass
 * through until the first progress event.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * The root of the editor's layout. While the editor loads its source or exports, it takes every
 * touch, so no tool changes what is being loaded or saved.
 */
open class EditorRootView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var isExporting = false
    private var isLoading = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        StateHandler.findInViewContext(context).registerSettingsEventListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        StateHandler.findInViewContext(context).unregisterSettingsEventListener(this)
    }

    open fun onExportStateChanged(progressState: ProgressState) {
        isExporting = progressState.isExportRunning()
    }

    open fun onLoadingDataStateChanged(progressState: ProgressState) {
        isLoading = progressState.isLoadingRunning()
    }

    /**
     * Returning true here takes the gesture away from the child views. onTouchEvent then consumes
     * it, so it doesn't reach the parent either.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        isExporting || isLoading || super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(event: MotionEvent): Boolean =
        isExporting || isLoading || super.onTouchEvent(event)
}
