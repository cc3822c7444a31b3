package ly.img.android.pesdk.backend.frame

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import ly.img.android.pesdk.kotlin_extension.drawImage
import kotlin.math.max
import kotlin.math.min

/** Draws a [FrameAsset] around an area. */
object FrameDrawer {

    /**
     * Draws [frame] around [areaToDraw] on [canvas], whose origin is at the top left of
     * [rectToDrawIn] (both rects in the same, image, coordinates). A nine-patch frame's border is
     * [frameScale] times the shorter side of the area wide; a frame of fixed aspect covers the area.
     */
    @JvmStatic
    fun draw(frame: FrameAsset, canvas: Canvas, areaToDraw: RectF, rectToDrawIn: RectF, frameScale: Float) {
        val source = frame.frameSource ?: return
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.save()
        try {
            canvas.translate(-rectToDrawIn.left, -rectToDrawIn.top)
            val caps = frame.capInsets
            if (caps == null) {
                canvas.drawImage(source, areaToDraw, paint, ImageDrawMode.FIT)
            } else {
                val border = frameScale * min(areaToDraw.width(), areaToDraw.height())
                val widestCap = max(max(caps.left, caps.right), max(caps.top, caps.bottom))
                canvas.drawImage(source, areaToDraw, paint, ImageDrawMode.FIT, caps, if (widestCap > 0) border / widestCap else null)
            }
        } finally {
            canvas.restore()
        }
    }
}
