/*
 * Stacks the GL preview under a view that draws the layers' UI and takes the touches. The outer
 * view forwards pause, resume, shutdown and its size to EditorShowState. LayerUiView listens to
 * layer and overlay events, keeps each current layer attached to the UI, draws their UI from
 * bottom to top, and maps every touch from screen to image space before passing it to the active
 * layer. A short, still touch counts as a tap and selects the topmost layer it hits, unless the
 * active layer itself is hit.
 */
package ly.img.android.pesdk.backend.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.hypot
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUIView
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * The editor stage: the GL preview ([GlGround]) with the layer UIs drawn above it. Touches go to
 * the active layer; a tap selects the topmost layer it hits.
 */
open class EditorPreview @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Added first, so it is drawn below layerUiView, which gets the touches.
     */
    val glGround = GlGround(context)
    private val layerUiView = LayerUiView(context)

    /**
     * Looked up on each access; when the context has no StateHandler the exception is swallowed
     * and the lifecycle calls below do nothing.
     */
    private val stateHandler: StateHandler?
        get() = try {
            StateHandler.findInViewContext(context)
        } catch (e: Exception) {
            null
        }

    init {
        addView(glGround, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(layerUiView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun onPause() {
        stateHandler?.getStateModel(EditorShowState::class.java)?.notifyOnPause()
    }

    fun onResume() {
        stateHandler?.getStateModel(EditorShowState::class.java)?.notifyOnResume()
    }

    fun onShutdown() {
        stateHandler?.getStateModel(EditorShowState::class.java)?.notifyOnShutdown()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The preview spans the whole view, from its top left corner.
        stateHandler?.getStateModel(EditorShowState::class.java)?.setPreviewSize(0, 0, w, h)
    }

    /** Draws the layer UIs and hands touches to the layers. */
    private class LayerUiView(context: Context) : ImgLyUIView(context) {

        private val showState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
        private val listSettings by lazy { stateHandler.getStateModel(LayerListSettings::class.java) }
        /**
         * Weak keys, so this set alone does not keep a removed layer alive.
         */
        private val attachedLayers: MutableSet<LayerI> = Collections.newSetFromMap(WeakHashMap())
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        private var downX = 0f
        private var downY = 0f
        private var downTime = 0L

        /**
         * The event may come on any thread: the attach and detach work is posted to the UI thread,
         * and the redraw is requested with postInvalidate.
         */
        private val onLayersChanged = StateHandler.EventCallback { _, _ ->
            post { updateAttachedLayers() }
            postInvalidate()
        }

        override fun onAttachedToUI(stateHandler: StateHandler) {
            super.onAttachedToUI(stateHandler)
            stateHandler.addEventCallback(
                onLayersChanged,
                EditorShowState.Event.UI_OVERLAY_INVALID,
                EditorShowState.Event.TRANSFORMATION,
                LayerListSettings.Event.LAYER_LIST,
                LayerListSettings.Event.SELECTED_LAYER,
                LayerListSettings.Event.ACTIVE_LAYER
            )
            // Attaches the layers that already exist, since no event will report them.
            updateAttachedLayers()
        }

        override fun onDetachedFromUI(stateHandler: StateHandler) {
            super.onDetachedFromUI(stateHandler)
            stateHandler.removeEventCallback(onLayersChanged)
            // Every still attached layer is detached when this view leaves the UI, then forgotten.
            attachedLayers.forEach { it.onDetachedFromUI(stateHandler) }
            attachedLayers.clear()
        }

        /** The layers from bottom to top, the active UI layer last if it is not in the list. */
        private fun currentLayers(): List<LayerI> {
            val layers = ArrayList<LayerI>()
            // The lock is held only while copying the list; the active layer is read after it is
            // released.
            listSettings.acquireLayerReadLock()
            try {
                listSettings.layerSettingsList.forEach { layers.add(it.layer) }
            } finally {
                listSettings.releaseLayerReadLock()
            }
            // Added last, so an active layer outside the list is drawn above all others.
            listSettings.active?.layer?.let { if (it !in layers) layers.add(it) }
            return layers
        }

        private fun updateAttachedLayers() {
            val layers = currentLayers()
            // filter builds a new list, so removing from attachedLayers inside forEach is allowed;
            // removed layers are detached before new ones are attached.
            attachedLayers.filter { it !in layers }.forEach {
                it.onDetachedFromUI(stateHandler)
                attachedLayers.remove(it)
            }
            layers.filter { it !in attachedLayers }.forEach {
                attachedLayers.add(it)
                it.onAttachedToUI(stateHandler)
            }
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // The list runs bottom to top, so later layers draw their UI over earlier ones.
            currentLayers().forEach { if (it.willDrawUi) it.onDrawUI(canvas) }
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(rawEvent: MotionEvent): Boolean {
            // The inverse of the world transformation maps screen points to image points; the
            // world matrix is recycled at once, the inverse at the end of the method.
            val screenToImage = showState.obtainWorldTransformation().let { world ->
                world.obtainInverted().also { world.recycle() }
            }
            val event = TransformedMotionEvent.obtain(rawEvent, screenToImage)
            when (rawEvent.actionMasked) {
                // Start point and time are kept for the tap test on ACTION_UP.
                MotionEvent.ACTION_DOWN -> {
                    downX = rawEvent.x
                    downY = rawEvent.y
                    downTime = rawEvent.eventTime
                    showState.notifyLayerTouchStart()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> showState.notifyLayerTouchEnd()
            }
            // A tap is an up within twice the tap timeout of the down that moved less than
            // touchSlop; with a 100 ms timeout, an up after 150 ms and 3 px still counts.
            val isTap = rawEvent.actionMasked == MotionEvent.ACTION_UP &&
                rawEvent.eventTime - downTime < ViewConfiguration.getTapTimeout() * 2 &&
                hypot(rawEvent.x - downX, rawEvent.y - downY) < touchSlop
            // The active layer sees every event, the tap included, before any selection changes.
            listSettings.active?.layer?.onMotionEvent(event)
            if (isTap) selectTappedLayer(event)
            event.recycle()
            screenToImage.recycle()
            postInvalidate()
            // Always true, so this view keeps getting the rest of each gesture.
            return true
        }

        /** Selects the topmost selectable layer hit by the tap; the active one keeps the tap if it is hit. */
        private fun selectTappedLayer(event: TransformedMotionEvent) {
            val active = listSettings.active
            // A tap on the active layer keeps it selected, even if another layer lies above it.
            if (active != null && active.layer.doRespondOnClick(event)) return
            listSettings.acquireLayerReadLock()
            val hit = try {
                // lastOrNull, because the list runs bottom to top and the topmost hit should win.
                listSettings.layerSettingsList.lastOrNull { it.layer.isSelectable && it.layer.doRespondOnClick(event) }
            } finally {
                listSettings.releaseLayerReadLock()
            }
            // A tap that hits no selectable layer leaves the selection as it is.
            if (hit != null) listSettings.setSelected(hit)
        }
    }
}
