/*
 * Holds the editable state of one text design layer: size, padding, inversion, text, seed, color
 * and the chosen TextDesign. Each value is stored through a ValueImp delegate with a revert
 * strategy. Some delegates carry their own event names, while other setters dispatch events by
 * hand after writing. Size is stored raw and clamped only when read, and padding is stored as a
 * fraction of that size. Instances rebuild from a Parcel through CREATOR, and createLayer binds a
 * GL layer to the settings handler.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

import androidx.core.math.MathUtils

import ly.img.android.Feature
import ly.img.android.pesdk.backend.layer.TextDesignGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.text_design.layout.TextDesign

/**
 * This class holds all settings of a text design layer
 */
open class TextDesignLayerSettings : SpriteLayerSettings {
    /**
     * The SpriteLayer-prefixed names equal what getSpriteEventName returns, e.g.
     * "SpriteLayer.POSITION" becomes "TextDesignLayerSettings.SpriteLayer.POSITION".
     */
    object Event {
        const val CLASS = "TextDesignLayerSettings"
        const val EDIT_MODE = "TextDesignLayerSettings.EDIT_MODE"
        const val CONFIG = "TextDesignLayerSettings.CONFIG"
        const val STATE_REVERTED = "TextDesignLayerSettings.STATE_REVERTED"

        const val POSITION = "TextDesignLayerSettings.SpriteLayer.POSITION"
        const val START_TIME = "TextDesignLayerSettings.SpriteLayer.START_TIME"
        const val END_TIME = "TextDesignLayerSettings.SpriteLayer.END_TIME"
        const val FLIP_HORIZONTAL = "TextDesignLayerSettings.SpriteLayer.FLIP_HORIZONTAL"
        const val FLIP_VERTICAL = "TextDesignLayerSettings.SpriteLayer.FLIP_VERTICAL"
        const val PLACEMENT_INVALID = "TextDesignLayerSettings.SpriteLayer.PLACEMENT_INVALID"
        const val COLOR_FILTER = "TextDesignLayerSettings.SpriteLayer.COLOR_FILTER"
        const val TEXT = "TextDesignLayerSettings.TEXT"
        const val SEED = "TextDesignLayerSettings.SEED"
        const val PADDING = "TextDesignLayerSettings.PADDING"
        const val INVERT = "TextDesignLayerSettings.INVERT"
        const val COLOR = "TextDesignLayerSettings.COLOR"
    }

    /**
     * Unclamped size with a default of 0.75. Its event list is empty, so setStickerSize and
     * setPosition dispatch POSITION and PLACEMENT_INVALID themselves.
     */
    private var sizeValue: Double by ValueImp(
        0.75, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(),
        null, null, null, null, null
    )
    /**
     * A fraction of sizeValue, not of the image. See paddingRelativeToImageSmallerSide.
     */
    var padding: Double by ValueImp(
        0.1, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(Event.PADDING),
        null, null, null, null, null
    )

    private var isTextDesignInverted: Boolean by ValueImp(
        false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(),
        null, null, null, null, null
    )
    /**
     * Stays null until the TextDesign constructor or the stickerConfig setter runs. Reading
     * stickerConfig before then throws a NullPointerException through !!.
     */
    private var stickerConfigValue: TextDesign? by ValueImp(
        null, TextDesign::class.java, RevertStrategy.CLONE_REVERT, true, arrayOf<String>(),
        null, null, null, null, null
    )
    var text: String by ValueImp(
        "", String::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(Event.TEXT),
        null, null, null, null, null
    )
    /**
     * Defaults to System.nanoTime at construction. The private setter limits changes to setSeed
     * and newSeed.
     */
    var seed: Long by ValueImp(
        System.nanoTime(), Long::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(),
        null, null, null, null, null
    )
        private set
    var color: Int by ValueImp(
        Color.WHITE, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(Event.COLOR),
        null, null, null, null, null
    )
    /**
     * A negative value means no aspect is set, and relativeWidth then returns the plain size.
     */
    var serializeAspect = -1.0

    @JvmOverloads
    constructor(parcel: Parcel? = null) : super(parcel)

    /**
     * Runs the parcel-less constructor first, then stores the design.
     */
    constructor(stickerConfig: TextDesign) : this() {
        @Suppress("LeakingThis")
        this.stickerConfigValue = stickerConfig
    }

    override fun isSingleton(): Boolean = false

    override fun getSpriteEventName(event: String): String {
        return "TextDesignLayerSettings.$event"
    }

    override fun hasNonDefaults(): Boolean = true

    override val layerToolId: String = "imgly_tool_text_design_options"

    final override fun isAllowedWithLicensed(): Boolean = hasFeature(Feature.TEXT_DESIGN)

    override val scaleDownFactor: Float
        get() = 1f

    override fun layerCanvasMode(): Int? {
        return 12
    }

    var isInverted: Boolean
        get() = isTextDesignInverted
        set(isInverted) {
            // The delegate has no event names, so INVERT is dispatched here by hand.
            isTextDesignInverted = isInverted
            dispatchEvent(Event.INVERT)
        }

    /**
     * The padding scaled by the sticker size.
     */
    var paddingRelativeToImageSmallerSide: Double
        get() = padding * sizeValue
        set(value) {
            // Divides by the raw, unclamped sizeValue. With sizeValue 0.5, a value of 0.05 stores
            // padding 0.1. A sizeValue of zero gives an infinite or NaN padding.
            padding = value / sizeValue
        }

    val relativeWidth: Double
        get() {
            // With size 0.8, an aspect of 0.5 gives 0.4 and an aspect of 2 gives 0.8, because
            // aspects of 1 or more are capped at 1.
            if (serializeAspect < 0) return sizeValue
            return sizeValue * if (serializeAspect < 1) serializeAspect else 1.0
        }

    fun hasStickerConstraintWidth(): Boolean = serializeAspect < 0.0

    /**
     * With the defaults, a sizeValue of 3.0 reads as 2.5 and 0.01 reads as 0.05. The stored value
     * is unchanged.
     */
    val stickerSize: Double
        get() = MathUtils.clamp(sizeValue, MIN_STICKER_SCALING, MAX_STICKER_SCALING)

    /**
     * Changes only the size and keeps position and rotation.
     */
    fun setStickerSize(value: Double) {
        sizeValue = value
        dispatchEvent(Event.POSITION)
        dispatchEvent(Event.PLACEMENT_INVALID)
    }

    override fun setPosition(
        stickerX: Double, stickerY: Double, stickerAngle: Float, stickerSize: Double
    ):
            TextDesignLayerSettings {
        // Marks the layer as placed, then writes all four values before dispatching events, so
        // listeners see a consistent position.
        hasInitialPosition = true
        normalizedXValue = stickerX
        normalizedYValue = stickerY
        sizeValue = stickerSize
        rotationValue = stickerAngle
        dispatchEvent(Event.POSITION)
        dispatchEvent(Event.PLACEMENT_INVALID)
        return this
    }

    var stickerConfig: TextDesign
        get() = stickerConfigValue!!
        set(value) {
            stickerConfigValue = value
            dispatchEvent(Event.CONFIG)
        }

    fun setSeed(seed: Long?) {
        // A null seed throws through !!. SEED is dispatched by hand.
        this.seed = seed!!
        dispatchEvent(Event.SEED)
    }

    fun newSeed() {
        // Writes through the delegate but does not dispatch SEED, unlike setSeed.
        seed = System.nanoTime()
    }

    override fun createLayer(): LayerI {
        // Requires settingsHandler to be attached; otherwise !! throws.
        @Suppress("LeakingThis")
        return TextDesignGlLayer(settingsHandler!!, this)
    }

    companion object {
        /**
         * Mutable shared fields, so changing them affects the clamping of every instance.
         */
        @JvmField
        var MIN_STICKER_SCALING: Double = 0.05
        @JvmField
        var MAX_STICKER_SCALING: Double = 2.5

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignLayerSettings> =
            object : Parcelable.Creator<TextDesignLayerSettings> {
                override fun createFromParcel(parcel: Parcel): TextDesignLayerSettings {
                    return TextDesignLayerSettings(parcel)
                }

                override fun newArray(size: Int): Array<TextDesignLayerSettings?> {
                    // Returns an array of the requested length with every slot null.
                    return Array(size) { null }
                }
            }

    }
}
