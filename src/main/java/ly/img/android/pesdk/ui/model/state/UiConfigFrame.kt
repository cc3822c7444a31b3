package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.frame.R
import ly.img.android.pesdk.ui.panels.item.FrameItem
import ly.img.android.pesdk.ui.panels.item.FrameOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

class UiConfigFrame(parcel: Parcel? = null) : ImglySettings(parcel) {
  /**
   * List of [FrameItem]'s that will be shown in the [frameList].
   */
  private val frameListValue: DataSourceIdItemList<FrameItem> by ValueImp(DataSourceIdItemList())

  /**
   * Exposed as a read-only property so the list reference cannot be replaced, only its contents
   * changed.
   */
  val frameList: DataSourceIdItemList<FrameItem>
    get() = frameListValue

  /**
   * List of buttons for the options of the frame tool.
   */
  var optionList: DataSourceArrayList<OptionItem> by ValueImp(DataSourceArrayList<OptionItem>().also {
    // Ids 5, 3 and 4 identify replace, width and opacity; the buttons appear in insertion order,
    // not id order.
    it.add(FrameOption(5, R.string.pesdk_frame_button_replace, ImageSource
        .create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_replace)))
    it.add(FrameOption(3, R.string.pesdk_frame_button_width, ImageSource
        .create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_option_align_resize)))
    it.add(FrameOption(4, R.string.pesdk_frame_button_opacity,
        ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_option_opacity)))
  })

  /**
   * List of quick option buttons; defaults to a bring-to-front toggle between two space fills.
   */
  var quickOptionsList: DataSourceArrayList<OptionItem> by ValueImp(DataSourceArrayList<OptionItem>().also {
    // Equal fill weights of 1 on both sides keep the toggle centered.
    it.add(SpaceFillItem(1))
    it.add(ToggleOption(0,
        R.string.pesdk_frame_button_bringToFront,
        ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_to_front)
    ))
    it.add(SpaceFillItem(1))
  })

  /**
   * Delegates to the base clone so the delegated values are copied by the shared settings logic.
   */
  override fun clone(): Any = super.clone()

  /**
   * Always false; frame Ui configuration is not tracked as an edit.
   */
  override fun hasChanges(): Boolean = false

  /**
   * Replaces the current [frameList] with the given [FrameItem].
   */
  fun setFrameList(vararg frameList: FrameItem) {
      this.frameList.set(listOf(*frameList))
  }

  /**
   * Replaces the current [frameList] with the given Frame- or Sticker-List-Lists.
   */
  fun setFrameList(vararg frameLists: List<FrameItem>) {
      // Clearing first means passing no lists leaves the frame list empty; lists are then appended
      // in argument order, duplicates kept.
      frameList.clear()
      frameLists.forEach {
          frameList.addAll(it)
      }
  }

  /**
   * Replaces the current [frameList] with the given [FrameItem].
   */
  fun setFrameList(frameList: List<FrameItem>) {
      this.frameList.set(frameList)
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<UiConfigFrame> {
      override fun createFromParcel(source: Parcel) = UiConfigFrame(source)
      override fun newArray(size: Int) = arrayOfNulls<UiConfigFrame?>(size)
    }
  }
}
