/*
 * Gates drawing and selection of a sprite layer on whether the current video frame time falls
 * inside the sprite settings' time window.
 */
package ly.img.android.pesdk.backend.layer

import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.layer.SpriteLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

abstract class AbstractSpriteLayer(stateHandler: StateHandler, private val settings: SpriteLayerSettings) : GlLayer(stateHandler) {

    private val loadState: LoadState by lazy { this.stateHandler.getStateModel(LoadState::class.java) }
    private val videoState: VideoState by lazy { this.stateHandler.getStateModel(VideoState::class.java) }


    override fun isSelectable(): Boolean = isEnabled || isInTimeRange()

    /**
     * Parses as (enabled and in trim mode) or in range, so an in-range layer draws even when
     * disabled.
     */
    override fun shouldDrawLayer(): Boolean = isEnabled && videoState.inTrimMode || isInTimeRange()

    private fun isInTimeRange(): Boolean {
        val timeOffset = videoState.framePresentationTimeInNano
        val startTime = settings.startTimeInNano
        val endTime = settings.endTimeInNano
        // Both ends are inclusive: with start 1000, end 2000 and frame time 2000, the layer is in
        // range.
        return startTime <= timeOffset && timeOffset <= endTime
    }
}
