package ly.img.android.pesdk.utils

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.math.abs
import kotlin.math.atan2
import ly.img.android.PESDK

/**
 * Tells from the accelerometer how the device is held, in quarter turns, and tells its listeners
 * when that changes. One instance serves the app; the editor stops it when it pauses, a view that
 * needs it starts it again.
 */
class OrientationSensor private constructor(context: Context) : SensorEventListener {

    /** How the device is held; [rotation] is its counter-clockwise turn from upright in degrees. */
    enum class ScreenOrientation(val rotation: Int) {
        PORTRAIT(0), LANDSCAPE(90), REVERSED_PORTRAIT(180), REVERSED_LANDSCAPE(270)
    }

    fun interface OrientationListener {
        fun onOrientationChange(orientation: ScreenOrientation)
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private val listeners = CopyOnWriteArraySet<OrientationListener>()
    private var isRunning = false

    var orientation = ScreenOrientation.PORTRAIT
        private set

    fun addListener(listener: OrientationListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: OrientationListener) {
        listeners.remove(listener)
    }

    @Synchronized
    fun start() {
        if (isRunning) return
        val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        isRunning = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    @Synchronized
    fun stop() {
        if (isRunning) {
            sensorManager?.unregisterListener(this)
            isRunning = false
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        val x = event.values[0]
        val y = event.values[1]
        // Held flat, gravity says nothing about the turn: keep the last orientation.
        if (abs(x) < FLAT_LIMIT && abs(y) < FLAT_LIMIT) return
        val angle = Math.toDegrees(atan2(x.toDouble(), y.toDouble())).let { if (it < 0) it + 360 else it }
        val quarter = Math.round(angle / 90.0).toInt() % 4
        // Only near the middle of a quarter does it count as turned, so small tilts don't flicker.
        if (abs(angle - quarter * 90.0).let { minOf(it, 360 - it) } > SNAP_ANGLE) return
        val newOrientation = ScreenOrientation.values()[quarter]
        if (newOrientation != orientation) {
            orientation = newOrientation
            listeners.forEach { it.onOrientationChange(newOrientation) }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    companion object {
        private const val FLAT_LIMIT = 3f
        private const val SNAP_ANGLE = 30.0

        private val sharedInstance by lazy { OrientationSensor(PESDK.getAppContext()) }

        @JvmStatic
        fun getInstance(): OrientationSensor = sharedInstance
    }
}
