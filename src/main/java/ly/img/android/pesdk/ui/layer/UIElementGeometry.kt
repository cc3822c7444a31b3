@file:JvmName("UIElementGeometry")

package ly.img.android.pesdk.ui.layer

import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.utils.TransformedVector

/** A vector whose source space is the world of a UI element and whose destination is the screen. */
fun obtainWorldToScreenVector(worldTransformation: Transformation?): TransformedVector =
    TransformedVector.obtain().apply { updateTransformation(worldTransformation, 1, 1) }
