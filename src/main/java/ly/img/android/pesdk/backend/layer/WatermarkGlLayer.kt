package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20
import kotlin.math.max
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Covers the image with a repeated diagonal pattern, for products that must mark their output.
 * The pattern scales with the image, so preview and export show the same marks.
 */
class WatermarkGlLayer(stateHandler: StateHandler) : GlLayer(stateHandler) {

    private val imageRect = Rect()
    private val tileShape by SetupInit { GlRect(false) }
    private val tileProgram by SetupInit { GlProgramShapeDraw() }
    private val tileTexture by SetupInit {
        GlCanvasTexture(TILE_SIZE, TILE_SIZE).apply { setBehave(GLES20.GL_LINEAR, GLES20.GL_REPEAT) }
    }
    private val texturePart = RectF()

    init {
        stateHandler.registerSettingsEventListener(this)
    }

    override fun glSetup(): Boolean {
        val canvas = tileTexture.lockCanvas() ?: return false
        try {
            drawTile(canvas)
        } finally {
            tileTexture.unlock()
        }
        return true
    }

    private fun drawTile(canvas: Canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = PATTERN_COLOR
            strokeWidth = TILE_SIZE / 16f
            style = Paint.Style.STROKE
        }
        val size = TILE_SIZE.toFloat()
        // One diagonal through the tile, continued over the corners so repeated tiles join up.
        canvas.drawLine(-size / 2, size / 2, size / 2, -size / 2, paint)
        canvas.drawLine(0f, size, size, 0f, paint)
        canvas.drawLine(size / 2, size * 1.5f, size * 1.5f, size / 2, paint)
    }

    override fun onDrawLayer(requested: Requested) {
        if (!tileTexture.updateTexture()) {
            flagAsIncomplete()
            return
        }
        val region = requested.region
        // A tile spans a fifth of the larger image side, measured in the requested space.
        val tile = max(imageRect.width(), imageRect.height()).coerceAtLeast(1) / TILES_PER_SIDE * requested.transformation.scale
        // Texture coordinates count rows from the bottom; repeating makes negative values tile.
        texturePart.set(region.left / tile, -region.top / tile, region.right / tile, -region.bottom / tile)
        tileShape.setShape(region, null, region)
        tileShape.setTexture(texturePart, 1, 1)
        tileShape.enable(tileProgram)
        tileProgram.setUniformImage(tileTexture)
        tileShape.draw()
        tileShape.disable()
    }

    override fun setImageRect(rect: Rect) {
        imageRect.set(rect)
        render()
    }

    override fun isRelativeToCrop(): Boolean = false

    override fun isSelectable(): Boolean = false

    companion object {
        private const val TILE_SIZE = 256
        private const val TILES_PER_SIDE = 5f
        private const val PATTERN_COLOR = 0x40FFFFFF
    }
}
