package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.VideoState

// The operations use these state properties in call form.

internal fun VideoState.setHasNextFrame(hasNextFrame: Boolean) {
  this.hasNextFrame = hasNextFrame
}

internal fun EditorShowState.isFinishingNow(): Boolean = isFinishingNow
