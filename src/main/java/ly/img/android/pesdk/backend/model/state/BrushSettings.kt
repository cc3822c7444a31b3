/*
 * BrushSettings keeps the brush size, hardness and optional color together with the painted
 * strokes as a single, singleton layer setting. Each delegated value fires its Event constant when
 * it changes, and the painting is reverted through its own revertible interface. Binding to a
 * StateHandler saves the initial state. createLayer hands the settings to a PaintGlLayer. reset
 * restores the defaults only when the BRUSH feature is licensed.
 */
package ly.img.android.pesdk.backend.model.state

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.backend.brush.models.Brush
import ly.img.android.pesdk.backend.brush.models.Painting
import ly.img.android.pesdk.backend.layer.PaintGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

open class BrushSettings : AbsLayerSettings {

    object Event {
        private const val CLASS = "BrushSettings"

        /**
         * Fired if [Brush] gets reverted to a previous [Brush].
         */
        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"

        /**
         * Fired when the [.setBrushSize] value changes.
         */
        const val SIZE = "$CLASS.SIZE"

        /**
         * Fired when the [.setBrushHardness] value changes.
         */
        const val HARDNESS = "$CLASS.HARDNESS"

        /**
         * Fired when the [.setBrushColor] value changes.
         */
        const val COLOR = "$CLASS.COLOR"
    }

    /**
     * [Brush.size] setter and getter.
     */
    var brushSize: Float by value(0.05f, callOnChange = Event.SIZE)

    /**
     * [Brush.hardness] setter and getter.
     */
    var brushHardness: Float by value(0.5f, callOnChange = Event.HARDNESS)

    /**
     * Null means no color has been chosen; brushColor then falls back to DEFAULT_COLOR, and
     * hasBrushColor tells the two cases apart.
     */
    private var brushColorValue: Int? by value(null, callOnChange = Event.COLOR)
    /**
     * A new Brush is built on every read from the current size, hardness and resolved color.
     */
    val brush: Brush
        get() = Brush(brushSize, brushHardness, brushColor)

    var brushColor: Int
        get() = brushColorValue ?: DEFAULT_COLOR
        set(value) {
            brushColorValue = value
        }

    /**
     * The setter is private, so outside code changes the painting in place rather than replacing
     * it.
     */
    var painting: Painting by value(Painting(), revertStrategy = RevertStrategy.REVERTIBLE_INTERFACE)
        private set

    override val scaleDownFactor: Float
        get() = 1f

    override val layerToolId: String
        get() = "imgly_tool_brush"

    override fun isSingleton(): Boolean = true

    override fun hasNonDefaults(): Boolean {
        val paintChunks = painting.paintChunks
        // The chunk list is locked while its size is read, and the finally block unlocks it even
        // if the read throws.
        paintChunks.lock()
        try {
            return paintChunks.size > 0
        } finally {
            paintChunks.unlock()
        }
    }

    constructor() {
        painting = Painting()
    }

    protected constructor(parcel: Parcel) : super(parcel)

    override fun clone(): Any {
        return super.clone()
    }

    final override fun isAllowedWithLicensed(): Boolean {
        return hasFeature(Feature.BRUSH)
    }

    override fun reset() {
        super.reset()
        // Without the BRUSH feature, reset stops after super.reset and the current values stay.
        if (!isAllowedWithLicensed())
            return

        brushSize = 0.05f
        brushHardness = 0.5f
        brushColorValue = null
        painting.clear()
    }

    override fun layerCanvasMode(): Int? {
        return 2
    }

    override fun onBind(stateHandler: StateHandler) {
        super.onBind(stateHandler)
        // The state is saved only after super.onBind has finished.
        saveInitState()
    }

    open fun hasBrushColor(): Boolean {
        return brushColorValue != null
    }

    @SuppressLint("WrongThread")
    override fun createLayer(): LayerI = PaintGlLayer(settingsHandler!!, this)

    companion object {
        /**
         * This is the default color of the brush. <pre>`0xFFFFFFFF`</pre> (White)
         */
        @JvmField
        var DEFAULT_COLOR = -0x1

        @JvmField
        val CREATOR = object : Parcelable.Creator<BrushSettings> {
            override fun createFromParcel(source: Parcel): BrushSettings {
                return BrushSettings(source)
            }

            override fun newArray(size: Int): Array<BrushSettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}
