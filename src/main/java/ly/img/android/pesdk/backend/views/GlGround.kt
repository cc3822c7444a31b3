package ly.img.android.pesdk.backend.views

import android.content.Context
import android.opengl.GLES20
import android.util.AttributeSet
import ly.img.android.opengl.egl.GLSurfaceView
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.RoxOperator

/**
 * The GL stage of the editor: renders the operation stack of the [EditorShowState] as the
 * preview, and runs the export on the same GL context while it is shown.
 */
open class GlGround @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : GLSurfaceView(context, attrs) {

    private val showState: EditorShowState by stateHandlerResolve()
    private val saveState: EditorSaveState by stateHandlerResolve()

    private var previewOperator: RoxOperator? = null

    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)
        showState.currentPreviewDisplay = this
        render()
    }

    override fun onDetachedFromUI(stateHandler: StateHandler) {
        super.onDetachedFromUI(stateHandler)
        if (showState.currentPreviewDisplay === this) showState.currentPreviewDisplay = null
    }

    /** Asks for a new preview frame. */
    fun render() = requestRender()

    override fun onSurfaceChanged(width: Int, height: Int) {
        render()
    }

    override fun onDrawFrame() {
        val operator = previewOperator ?: RoxOperator(stateHandler, false).also { previewOperator = it }
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        operator.render(true)
        showState.glPreviewRendered()
    }

    /** Renders the export frames on the GL thread until the save state leaves export mode. */
    fun startExport() {
        queueEvent {
            val exporter = RoxOperator(stateHandler, true)
            exporter.setExportOperations(*saveState.exportOperatorClasses)
            do {
                exporter.render(false)
            } while (saveState.isInExportMode)
            render()
        }
    }

    override fun onShutdown() {
        super.onShutdown()
        if (showState.currentPreviewDisplay === this) showState.currentPreviewDisplay = null
    }
}
