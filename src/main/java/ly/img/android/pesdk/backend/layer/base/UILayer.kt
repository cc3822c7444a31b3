package ly.img.android.pesdk.backend.layer.base

import android.graphics.Rect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/** A layer that only draws UI over the preview and takes touches; nothing goes into the image. */
abstract class UILayer(stateHandler: StateHandler) : LayerBase(stateHandler) {

    /** Maps image pixels to the preview (screen) pixels. */
    protected val imageToScreenTransformation: Transformation = Transformation.permanent()

    protected val imageRect = Rect()

    init {
        willDrawUi = true
    }

    open fun onTransformationUpdated(showState: EditorShowState) {
        val transformation = showState.obtainWorldTransformation()
        imageToScreenTransformation.set(transformation)
        transformation.recycle()
        postInvalidateUi()
    }

    override fun setImageRect(rect: Rect) {
        imageRect.set(rect)
        postInvalidateUi()
    }

    override fun isRelativeToCrop(): Boolean = false
}
