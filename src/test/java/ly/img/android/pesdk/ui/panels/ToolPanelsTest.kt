package ly.img.android.pesdk.ui.panels

import android.graphics.Bitmap
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import ly.img.android.IMGLYProduct
import ly.img.android.host.EditorLauncher
import ly.img.android.host.EditorLauncher.Companion.idle
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.FrameSettings
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.OverlaySettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.activity.EditorActivity
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.item.AbstractItem
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.widgets.SeekSlider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Each photo tool, tapped in the main menu, edits its settings through its panel; cancel reverts, accept keeps, undo and redo step through it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ToolPanelsTest {
  private lateinit var editor: EditorActivity
  private lateinit var mainMenu: View
  private val menu get() = editor.stateHandler[UiStateMenu::class]
  private inline fun <reified T : Settings<*>> get() = editor.stateHandler[T::class]
  private inline fun <reified T> layers(value: (T) -> Any) = get<LayerListSettings>().layerSettingsList.filterIsInstance<T>().map(value)
  private fun panel() = menu.currentTool.panelView!!

  /** Taps the item of a list that [pick] chooses, scrolled into view, as a finger does. */
  private fun tap(listId: Int = R.id.optionList, view: View = panel(), pick: (AbstractItem) -> Boolean) {
    val list = view.findViewById<RecyclerView>(listId)
    val adapter = list.adapter as DataSourceListAdapter
    EditorLauncher.tap(list, (0 until adapter.itemCount).first { pick(adapter.getEntityAt(it) as AbstractItem) })
    // A panel that opens inflates its layout on a worker thread.
    repeat(10) { if (!menu.currentTool.isReady) idle() }
  }

  private fun tap(name: String, listId: Int = R.id.optionList) = tap(listId) { it.name == name }

  /** Opens the tool from the main menu; its panel shows and hides the main menu under it. */
  private fun openTool(name: String) {
    tap(view = mainMenu) { it.name == name }
    assertTrue(name, panel().isShown && !mainMenu.isShown)
  }

  /** Drags the panel's slider to its right end. */
  private fun slideToEnd() {
    val slider = panel().findViewById<SeekSlider>(R.id.seekBar)
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
      slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, slider.width.toFloat(), slider.height / 2f, 0))
    }
    idle()
  }

  private fun type(text: String) = panel().findViewById<EditText>(R.id.textInputField).setText(text)

  private fun start(tools: List<String>) {
    val photo = File(RuntimeEnvironment.getApplication().cacheDir, "photo.png").apply {
      outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    editor = EditorLauncher.startEditor(photo, IMGLYProduct.PESDK, tools)
    mainMenu = panel()
    // The main menu's tool list lies inside the window.
    val list = mainMenu.findViewById<View>(R.id.optionList)
    val top = IntArray(2).also { list.getLocationInWindow(it) }[1]
    assertTrue(list.height > 0 && top + list.height <= editor.window.decorView.height)
  }

  /** Accepts or cancels the open panels, up to three, and checks that the main menu is back. */
  private fun close(accept: Boolean = true) {
    repeat(3) {
      if (!menu.isRootTool()) {
        if (accept) menu.notifyAcceptClicked() else menu.notifyCancelClicked()
        idle()
      }
    }
    assertTrue(menu.isRootTool())
  }

  private class Tool(val id: String, val name: String, val change: () -> Unit, val kept: Any, val value: () -> Any)

  @Test
  fun eachToolKeepsItsChangeOnAcceptAndRevertsItOnCancel() {
    val tools = listOf(
      Tool("imgly_tool_transform", "Transform", { tap("1:1"); tap("Rotate", R.id.quickOptionList) }, "30.0x30.0 270.0") {
        get<TransformSettings>().run { RectF().also { getCropRect(it) }.let { "${it.width()}x${it.height()} $rotation" } }
      },
      Tool("imgly_tool_filter", "Filter", { tap("Desert") }, "imgly_duotone_desert") { get<FilterSettings>().filter.id },
      Tool("imgly_tool_adjustment", "Adjust", { tap("Brightness"); slideToEnd() }, 1f) { get<ColorAdjustmentSettings>().brightness },
      Tool("imgly_tool_focus", "Focus", { tap("Radial") }, FocusSettings.MODE.RADIAL) { get<FocusSettings>().focusMode },
      Tool("imgly_tool_overlay", "Overlay", { tap("Golden") }, "imgly_overlay_golden") { get<OverlaySettings>().overlayAsset.id },
      Tool("imgly_tool_frame", "Frame", { tap("Wood") }, "imgly_frame_wood") { get<FrameSettings>().frameConfig.id },
      // Without a licence the layers are added but their settings stay locked: no text.
      Tool("imgly_tool_text", "Text", { type("Hi") }, listOf("")) { layers<TextLayerSettings> { it.stickerConfig.text } },
      Tool("imgly_tool_text_design", "Text design", { type("Hi") }, listOf("")) { layers<TextDesignLayerSettings> { it.text } },
      Tool("imgly_tool_brush", "Brush", { tap("Size"); slideToEnd() }, 0.05f) { get<BrushSettings>().brushSize },
    )
    start(tools.map { it.id } + "imgly_tool_sticker_selection")
    fun undoRedo(id: Int) = tap(R.id.quickOptionList, mainMenu) { (it as OptionItem).id == id }
    for (tool in tools) {
      val before = tool.value()
      for (accept in listOf(false, true)) {
        openTool(tool.name)
        assertTrue(menu.currentPanelData.id, menu.currentPanelData.id.startsWith(tool.id))
        tool.change()
        // A tool may open another panel on top (the frame list, the options of a new text): all are closed.
        close(accept)
        assertEquals(tool.id, if (accept) tool.kept else before, tool.value())
      }
      undoRedo(MenuToolPanel.OPTION_UNDO)
      assertEquals(tool.id, before, tool.value())
      undoRedo(MenuToolPanel.OPTION_REDO)
      assertEquals(tool.id, tool.kept, tool.value())
    }
    // A picked sticker is placed at once, a placeholder while its settings are locked; its options open, and cancel there keeps it.
    openTool("Sticker")
    tap("Grin", R.id.grid)
    assertEquals("imgly_tool_sticker_options", menu.currentPanelData.id)
    close(accept = false)
    assertEquals(listOf("sticker_not_loaded"), layers<ImageStickerLayerSettings> { it.stickerConfig.id })
  }

  /** The brush's colour list marks the current colour, and a tap on the marked colour opens the colour picker. */
  @Test
  fun aTapOnTheMarkedColourOpensTheColourPicker() {
    start(listOf("imgly_tool_brush", "imgly_tool_filter"))
    openTool("Brush")
    tap("Color")
    tap("White")
    assertTrue(panel().findViewById<View>(R.id.colorPicker).isShown)
  }

  /** A new text's options open the font panel, and Edit opens the text input again. */
  @Test
  fun textOptionsOpenTheFontPanelAndTheTextInput() {
    start(listOf("imgly_tool_text"))
    openTool("Text")
    type("Hi")
    menu.notifyAcceptClicked()
    idle()
    assertEquals(TextOptionToolPanel.TOOL_ID, menu.currentPanelData.id)
    tap("Font")
    assertEquals("imgly_tool_text_font", menu.currentPanelData.id)
    menu.notifyCancelClicked()
    idle()
    tap("Edit", R.id.quickOptionList)
    assertEquals("imgly_tool_text", menu.currentPanelData.id)
  }

  /** The frame list offers the frames that fit the crop's aspect and marks the current frame. */
  @Test
  fun frameListFollowsTheCropAspectAndMarksTheCurrentFrame() {
    start(listOf("imgly_tool_transform", "imgly_tool_frame"))
    fun shown() = panel().findViewById<RecyclerView>(R.id.optionList).let { list ->
      (0 until list.childCount).map { list.getChildAt(it) }.map { view ->
        (list.adapter as DataSourceListAdapter).getEntityAt(list.getChildAdapterPosition(view)).let { (it as AbstractItem).name } +
          if (view.isSelected) "*" else ""
      }
    }
    openTool("Frame")
    assertEquals(listOf("None*", "Wood", "Dots"), shown())
    tap("Wood")
    assertEquals(listOf("None", "Wood*", "Dots"), shown())
    close()
    openTool("Transform")
    tap("1:1")
    close()
    openTool("Frame")
    tap("Replace")
    assertEquals(listOf("None", "Wood*", "Dots", "Polaroid"), shown())
  }
}
