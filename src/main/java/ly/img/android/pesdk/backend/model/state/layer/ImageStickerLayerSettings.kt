/*
 * Holds the state of one image sticker layer: its size, chosen asset and variant, the
 * background-removal flag and the aspect used to turn size into width and height, with most fields
 * stored through ValueImp delegates. Assigning stickerConfig maps a variant asset back to its
 * multi-asset parent, stores it under a lock and, when the source switches between GIF and
 * non-GIF, detaches the layer and holds layerCreationLock until the new config is in place.
 * createLayer picks the GL layer that renders these settings, and changes are announced through
 * dispatchEvent using the names in Event.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.R
import ly.img.android.pesdk.backend.bgremoval.StickerBackgroundRemovalSupport
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.layer.StickerGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.MultiImageStickerAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Settings of an image sticker layer, rendered by a [StickerGlLayer].
 *
 * The minimal relative Sticker scaling is [ImageStickerLayerSettings.MIN_STICKER_SCALING]
 *
 * The maximal relative Sticker scaling is [ImageStickerLayerSettings.MAX_STICKER_SCALING]
 *
 * @constructor Constructs a default [ImageStickerLayerSettings]
 */
open class ImageStickerLayerSettings(parcel: Parcel? = null) : SpriteLayerSettings(parcel) {

    /**
     * Raw stored size, which is never clamped here; it is read through getStickerSize, so with the
     * default bounds a stored 3.0 reads back as 2.5.
     */
    private var stickerSizeValue by ValueImp(
        0.75, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(),
        null, null, null, null, null
    )

    open var stickerConfigValue by ValueImp<ImageStickerAsset?>(
        null, ImageStickerAsset::class.java, RevertStrategy.CLONE_REVERT, true, arrayOf<String>(),
        null, null, null, null, null
    )

    /**
     * Width-to-height ratio used by relativeWidth and relativeHeight so that the longer side
     * equals the clamped size: with size 0.75, an aspect of 0.5 gives 0.375 by 0.75, and an aspect
     * of 2.0 gives 0.75 by 0.375.
     */
    var serializeAspect by ValueImp(
        1.0, Double::class.javaObjectType, RevertStrategy.NONE, true, arrayOf<String>(),
        null, null, null, null, null
    )

    /**
     * Index into the current multi-asset's variants; the setter and nextVariant reduce it modulo
     * variantCount to keep it in range.
     */
    internal var variant by ValueImp(
        0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(),
        null, null, null, null, null
    )
    /**
     * Plain field with no ValueImp delegate, filled from the asset by the secondary constructor
     * and the stickerConfig setter.
     */
    internal var variantCount = 1

    /**
     * This is the only field in this class whose ValueImp is given an event name,
     * REMOVE_BACKGROUND.
     */
    var removeBackground by ValueImp(
        false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(Event.REMOVE_BACKGROUND),
        null, null, null, null, null
    )

    /**
     * Setting UNKNOWN dispatches nothing, and the value is not compared with the old one, so
     * setting YES twice dispatches BG_REMOVAL_SUPPORTED twice.
     */
    var backgroundRemovalState = StickerBackgroundRemovalSupport.UNKNOWN
        set(value) {
            field = value
            if (value == StickerBackgroundRemovalSupport.YES) {
                dispatchEvent(Event.BG_REMOVAL_SUPPORTED)
            } else if (value == StickerBackgroundRemovalSupport.NO) {
                dispatchEvent(Event.BG_REMOVAL_UNSUPPORTED)
            }
        }

    // LOCKS
    private val stickerConfigChangeLock = ReentrantLock()

    /**
     * Looks up the parent in AssetConfig by parentId. If the parent is a MultiImageStickerAsset
     * whose variants contain this id, it sets variant to that index and returns the parent. For
     * example, the child at index 2 gives variant = 2 and the parent is returned. In every other
     * case the value is returned unchanged and variant is left alone.
     */
    internal fun unwrapChildToParent(value: ImageStickerAsset): ImageStickerAsset {
        val parentId = value.parentId
        if (parentId != null) {
            val parentAsset = stateHandler[AssetConfig::class].getAssetById(ImageStickerAsset::class.java, parentId)
            if (parentAsset is MultiImageStickerAsset) {
                for (i in 0 until parentAsset.variantCount) {
                    if (parentAsset.getVariantAsset(i).id == value.id) {
                        variant = i
                        return parentAsset
                    }
                }
            }
        }
        return value
    }

    fun hasVariants() = variantCount > 1
    /**
     * Wraps around: with three variants, index 2 goes to 0.
     */
    fun nextVariant() {
        variant = (variant + 1) % variantCount
        dispatchEvent(Event.CONFIG)
    }

    open var stickerConfig: ImageStickerAsset
        get() {
            val config = stickerConfigValue
            val result = when (config) {
                is MultiImageStickerAsset -> config.getVariantAsset(variant)
                else -> null
            }
            // Resolves a multi-asset to its current variant; any other asset is returned itself.
            // A config that is unset (or locked by the licence) gives the placeholder.
            return result ?: stickerConfigValue ?: STICKER_NOT_LOADED_DUMMY
        }
        set(rawValue) {
            // The body is handed to ThreadUtils as a SequencedThreadRunnable rather than run
            // inline; stickerConfigChangeLock keeps two such runs from interleaving.
            object : ThreadUtils.SequencedThreadRunnable("Set_Sticker_Source${System.identityHashCode(null)}") {
                override fun run() {
                    stickerConfigChangeLock.withLock {
                        // This may already set variant when rawValue is a child of a multi-asset.
                        val value = unwrapChildToParent(rawValue)

                        // Only if the new type is different
                        val isTypeChanged =
                            (stickerConfigValue != null &&
                                    (value.stickerSource.imageFormat == ImageFileFormat.GIF) !=
                                    (stickerConfigValue?.stickerSource?.imageFormat == ImageFileFormat.GIF))

                        // Remove sticker from renderer; the layer creation stays locked until the new config is set
                        if (isTypeChanged) {
                            onDetached()
                            // Held from here until after stickerConfigValue is stored, so a layer
                            // cannot be created for the old source type in between.
                            layerCreationLock.lock()
                            resetLayer()
                        }

                        // Set the new config
                        stickerConfigValue = value
                        // This comes from the unwrapped value, so a child asset yields its
                        // parent's count.
                        variantCount = value.variantCount
                        // Keeps the index valid for the new asset: variant 4 with 3 variants
                        // becomes 1, and any single asset gives 0.
                        variant = variant % value.variantCount
                        // Add new layer again
                        if (isTypeChanged) {
                            layerCreationLock.unlock()
                            onAttached()
                        }
                        dispatchEvent(Event.CONFIG)
                    }
                }
            }.invoke()
        }

    /**
     * Creates a LayerSettings Image-Layer and configures the sticker from stickerLayer
     *
     * @param stickerConfig the sticker source of the layer
     */
    constructor(stickerConfig: ImageStickerAsset) : this() {
        // Writes the delegate directly, bypassing the setter, so there is no unwrapping, no thread
        // hand-off and no CONFIG event, and variant stays 0.
        stickerConfigValue = stickerConfig
        variantCount = stickerConfig.variantCount
    }

    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Returns the width of the Sticker. The width is the size and the base aspect-ratio depending.
     *
     * @return the Stickers relative width.
     */
    val relativeWidth: Double
        get() = if (serializeAspect < 1.0) getStickerSize() * serializeAspect else getStickerSize()

    /**
     * Returns the height of the Sticker. The height is the size and the base aspect-ratio depending.
     *
     * @return the Stickers relative height.
     */
    val relativeHeight: Double
        get() = if (serializeAspect < 1.0) getStickerSize() else getStickerSize() / serializeAspect

    /**
     * Toggle the Sticker Background to Transparent or Normal
     */
    fun toggleRemoveBackground() {
        // The flip goes through the ValueImp delegate that carries REMOVE_BACKGROUND.
        removeBackground = !removeBackground
    }

    enum class TintMode(val id: String) {
        NONE("none"), SOLID("solid"), COLORIZED("colorized")
    }

    /**
     * Zero is treated as unset; when both colors are non-zero, SOLID wins over COLORIZED.
     */
    val tintMode: TintMode
        get() {
            return if (solidColor != 0) TintMode.SOLID else if (colorizeColor != 0) TintMode.COLORIZED else TintMode.NONE
        }

    /**
     * MIN_STICKER_SCALING and MAX_STICKER_SCALING are mutable statics, so changing them alters
     * what getStickerSize returns for every instance without touching stored sizes.
     */
    companion object {
        /**
         * Relative factor
         */
        @JvmField
        var MIN_STICKER_SCALING = 0.05

        @JvmField
        var MAX_STICKER_SCALING = 2.5

        /**
         * Rebuilds instances through the Parcel constructor.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ImageStickerLayerSettings?> = object : Parcelable.Creator<ImageStickerLayerSettings?> {
            override fun createFromParcel(source: Parcel): ImageStickerLayerSettings {
                return ImageStickerLayerSettings(source)
            }

            override fun newArray(size: Int): Array<ImageStickerLayerSettings?> {
                return arrayOfNulls(size)
            }
        }
        /**
         * A single placeholder asset shared by all instances, returned by the getter while no
         * config is set.
         */
        private val STICKER_NOT_LOADED_DUMMY = ImageStickerAsset(
            "sticker_not_loaded", ImageSource.create(
                R.drawable.imgly_icon_wait
            )
        )
    }

    fun refreshContent() {
        dispatchEvent(Event.CONFIG)
    }

    override fun layerCanvasMode(): Int {
        return 4
    }

    /**
     * For a multi-asset the getter yields a variant, which unwrapChildToParent turns back into the
     * parent. Because the two then differ, the parent is reassigned through the setter, with its
     * thread hand-off and CONFIG event, before the layer is built.
     */
    override fun createLayer(): LayerI {
        val config = stickerConfig
        val unwrapChild = unwrapChildToParent(config)
        if(unwrapChild != stickerConfig) {
            stickerConfig = unwrapChild
        }

        // For VESDK the animated layer is loaded by reflection with a (StateHandler,
        // ImageStickerLayerSettings) constructor. Only ClassNotFoundException falls back to
        // StickerGlLayer; other reflection errors propagate, and settingsHandler!! throws when it
        // is null.
        return if (product == IMGLYProduct.VESDK)
            try {
                Class.forName("ly.img.android.pesdk.backend.layer.AnimatedStickerGlLayer")
                    .getConstructor(
                        StateHandler::class.java,
                        ImageStickerLayerSettings::class.java
                    ).newInstance(settingsHandler!!, this)
                as LayerI
            } catch (ignored: ClassNotFoundException) {
                StickerGlLayer(settingsHandler!!, this)
            } else StickerGlLayer(settingsHandler!!, this)
    }

    /**
     * Reports true whatever the field values are.
     */
    override fun hasNonDefaults(): Boolean {
        return true
    }

    override fun isSingleton(): Boolean {
        return false
    }

    /**
     * Marked final so subclasses cannot change the rule that these layers are allowed only with
     * the STICKER feature.
     */
    final override fun isAllowedWithLicensed(): Boolean {
        return hasFeature(Feature.STICKER)
    }

    /**
     * Prefixes the event with the class name, so "POSITION" becomes
     * "ImageStickerLayerSettings.POSITION".
     */
    override fun getSpriteEventName(event: String): String {
        return "ImageStickerLayerSettings.$event"
    }

    override val layerToolId: String
        get() = "imgly_tool_sticker_options"

    /*

		Override State Methods

	 */

    override fun describeContents(): Int {
        return 0
    }

    override val scaleDownFactor: Float
        get() = 1f

    /**
     * Names with the SpriteLayer infix mirror the sprite-level events, while CONFIG,
     * REMOVE_BACKGROUND, the removal-support names, EDIT_MODE and STATE_REVERTED do not have it.
     */
    object Event {
        const val CLASS = "ImageStickerLayerSettings"

        /**
         * [ImageStickerLayerSettings] only
         */
        const val CONFIG = "$CLASS.CONFIG"
        const val REMOVE_BACKGROUND = "$CLASS.REMOVE_BACKGROUND"
        const val BG_REMOVAL_SUPPORTED = "$CLASS.BG_REMOVAL_SUPPORTED"
        const val BG_REMOVAL_UNSUPPORTED = "$CLASS.BG_REMOVAL_UNSUPPORTED"

        /**
         * Change the TintColor of the image
         */
        @Deprecated("Use SOLID_COLOR instead.", ReplaceWith("SOLID_COLOR"))
        const val TINT_COLOR = "$CLASS.SpriteLayer.SOLID_COLOR"

        /**
         * The deprecated names hold the same strings as their replacements: TINT_COLOR equals
         * SOLID_COLOR and INK_COLOR equals COLORIZE_COLOR, so listeners on either name receive the
         * same event.
         */
        @Deprecated("Use COLORIZE_COLOR instead.", ReplaceWith("COLORIZE_COLOR"))
        const val INK_COLOR = "$CLASS.SpriteLayer.COLORIZE_COLOR"

        const val EDIT_MODE = "$CLASS.EDIT_MODE"

        const val POSITION = "$CLASS.SpriteLayer.POSITION"

        // All Events implemented from SpriteLayerSettings.Events
        const val END_TIME = "$CLASS.SpriteLayer.END_TIME"
        const val START_TIME = "$CLASS.SpriteLayer.START_TIME"
        const val FLIP_HORIZONTAL = "$CLASS.SpriteLayer.FLIP_HORIZONTAL"
        const val FLIP_VERTICAL = "$CLASS.SpriteLayer.FLIP_VERTICAL"

        const val COLOR_FILTER = "$CLASS.SpriteLayer.COLOR_FILTER"
        const val SOLID_COLOR = "$CLASS.SpriteLayer.SOLID_COLOR"
        const val COLORIZE_COLOR = "$CLASS.SpriteLayer.COLORIZE_COLOR"

        const val PLACEMENT_INVALID = "$CLASS.SpriteLayer.PLACEMENT_INVALID"

        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
    }

    /**
     * Clamps on every read between the current companion bounds, which default to 0.05 and 2.5.
     */
    fun getStickerSize(): Double {
        return MathUtils.clamp(stickerSizeValue, MIN_STICKER_SCALING, MAX_STICKER_SCALING)
    }

    /**
     * Stores the size unclamped and marks the layer as placed. It dispatches POSITION and then
     * PLACEMENT_INVALID, and returns this so calls can be chained.
     */
    override fun setPosition(stickerX: Double, stickerY: Double, stickerAngle: Float, stickerSize: Double): ImageStickerLayerSettings {
        this.normalizedXValue = stickerX
        this.normalizedYValue = stickerY
        stickerSizeValue = stickerSize
        this.rotationValue = stickerAngle
        this.hasInitialPosition = true
        dispatchEvent(Event.POSITION)
        dispatchEvent(Event.PLACEMENT_INVALID)
        return this
    }
}
