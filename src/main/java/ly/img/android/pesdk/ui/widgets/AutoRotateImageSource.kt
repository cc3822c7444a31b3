package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatImageView
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.utils.OrientationSensor

/**
 * An image view that shows an [ImageSource] and turns it so it stays upright however the device
 * is held, also while the activity keeps its orientation.
 */
open class AutoRotateImageSource @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr), OrientationSensor.OrientationListener {

    private var imageSource: ImageSource? = null

    open fun setImageSource(imageSource: ImageSource?) {
        this.imageSource = imageSource
        setImageDrawable(imageSource?.drawable)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        OrientationSensor.getInstance().let {
            it.addListener(this)
            it.start()
            rotation = uprightRotation(it.orientation)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        OrientationSensor.getInstance().removeListener(this)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // The editor stops the sensor when it pauses; it runs again once the window is back.
        if (hasWindowFocus) OrientationSensor.getInstance().start()
    }

    override fun onOrientationChange(orientation: OrientationSensor.ScreenOrientation) {
        val target = uprightRotation(orientation)
        // Turn the short way, e.g. from 270 to 0 by +90 instead of -270.
        val delta = ((target - rotation) % 360 + 540) % 360 - 180
        post { animate().rotation(rotation + delta).setDuration(ROTATION_DURATION).start() }
    }

    /** The turn of the view, clockwise, that undoes the device's turn not undone by the display. */
    private fun uprightRotation(orientation: OrientationSensor.ScreenOrientation): Float {
        @Suppress("DEPRECATION")
        val displayRotation = (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)
            ?.defaultDisplay?.rotation ?: 0
        return ((orientation.rotation - displayRotation * 90 + 360) % 360).toFloat()
    }

    companion object {
        private const val ROTATION_DURATION = 300L
    }
}
