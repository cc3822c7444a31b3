/*
 * Scatters up to PARTICLE_COUNT small shapes over the margins around the rows, leaving the rows'
 * own area free. render picks a radius, a position and an angle per particle from pseudoRandom,
 * skips any that would touch the rows' area, and hands the rest to drawParticle, which each
 * subclass fills with its shape. Since every draw consumes the random values in the same order,
 * one seed gives the same scatter on each redraw.
 */
package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.text_design.model.SizeValue
import kotlin.math.cos
import kotlin.math.sin

/**
 * Scatters small shapes over the insets around the rows; the area of the rows stays free.
 */
abstract class TextDesignParticlesBackground : TextDesignBackground {

    /** Draws one particle of [radius] around the point x, y, turned by [angle] (radians). */
    protected abstract fun drawParticle(canvas: Canvas, x: Float, y: Float, radius: Float, angle: Float, paint: Paint)

    override fun render(canvas: Canvas, size: SizeValue, relativeInsets: MultiRect, color: Int, pseudoRandom: PseudoRandom) {
        // The rows' area in pixels; all insets are fractions of the width, so top and bottom are
        // multiplied by size.width too.
        val free = RectF(
            relativeInsets.left * size.width,
            relativeInsets.top * size.width,
            size.width - relativeInsets.right * size.width,
            size.height - relativeInsets.bottom * size.width
        )
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        val maxRadius = size.width * MAX_RELATIVE_RADIUS
        var drawn = 0
        var tries = 0
        // Bounded by PARTICLE_COUNT * 10 = 240 tries, so narrow margins give fewer particles
        // instead of an endless loop.
        while (drawn < PARTICLE_COUNT && tries++ < PARTICLE_COUNT * 10) {
            // At least 0.3 of maxRadius, growing with the draw; a width of 400 gives maxRadius 10,
            // so radii from 3 up towards 10.
            val radius = maxRadius * (0.3f + 0.7f * pseudoRandom.next(1000) / 1000f)
            // Keeps the whole particle inside the canvas: the centre stays at least one radius
            // from each edge.
            val x = radius + (size.width - 2 * radius) * pseudoRandom.next(1000) / 1000f
            val y = radius + (size.height - 2 * radius) * pseudoRandom.next(1000) / 1000f
            // A whole degree from the draw, turned into radians for cos and sin.
            val angle = (pseudoRandom.next(360) * Math.PI / 180).toFloat()
            // A rejected particle still counts as a try.
            if (free.intersects(x - radius, y - radius, x + radius, y + radius)) continue
            drawParticle(canvas, x, y, radius, angle, paint)
            drawn++
        }
    }

    private companion object {
        const val PARTICLE_COUNT = 24
        const val MAX_RELATIVE_RADIUS = 0.025f
    }
}

/** Short brush strokes with round ends. */
class TextDesignParticlesBackgroundBrush : TextDesignParticlesBackground() {
    override fun drawParticle(canvas: Canvas, x: Float, y: Float, radius: Float, angle: Float, paint: Paint) {
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        // The stroke is 0.6 of the radius thick, and its line runs one radius each way from the
        // centre along the angle.
        paint.strokeWidth = radius * 0.6f
        val dx = cos(angle) * radius
        val dy = sin(angle) * radius
        canvas.drawLine(x - dx, y - dy, x + dx, y + dy, paint)
    }
}

/** Dots. */
class TextDesignParticlesBackgroundCircle : TextDesignParticlesBackground() {
    override fun drawParticle(canvas: Canvas, x: Float, y: Float, radius: Float, angle: Float, paint: Paint) {
        paint.style = Paint.Style.FILL
        canvas.drawCircle(x, y, radius * 0.6f, paint)
    }
}

/** Equilateral triangles. */
class TextDesignParticlesBackgroundTriangle : TextDesignParticlesBackground() {
    override fun drawParticle(canvas: Canvas, x: Float, y: Float, radius: Float, angle: Float, paint: Paint) {
        paint.style = Paint.Style.FILL
        val path = Path()
        for (corner in 0..2) {
            // Corners 120 degrees apart, starting at the particle's angle.
            val a = angle + corner * (2 * Math.PI / 3).toFloat()
            if (corner == 0) path.moveTo(x + cos(a) * radius, y + sin(a) * radius)
            else path.lineTo(x + cos(a) * radius, y + sin(a) * radius)
        }
        path.close()
        canvas.drawPath(path, paint)
    }
}
