package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.utils.DataSourceArrayList

class UiConfigComposition(parcel: Parcel? = null) : ImglySettings(parcel) {
  /**
   * Set to true to allow users to add new video clips to the composition.
   */
  var allowAddVideoClips: Boolean by ValueImp(true)

  /**
   * List of [OptionItem]'s to be rendered as options below the Thumbnail strip gallery.
   * Defaults to a list with a toggle to play and pause the Thumbnail strip.
   * @see SpaceItem
   * @see ToggleOption
   */
  var quickOptionList: DataSourceArrayList<OptionItem> by ValueImp(
      DataSourceArrayList<OptionItem>().also {
        // The first and last groups are empty, so the single toggle ends up placed between them
        // rather than at an edge of the strip.
        SpaceItem.fillListSpacedByGroups(list = it, groups = listOf(
            listOf(),
            listOf(ToggleOption(
                0,
                R.string.pesdk_editor_title_name,
                ImageSource.create(R.drawable.imgly_icon_play_pause_option)
            )),
            listOf()
        ))
      }
  )
    /**
     * The setter is private, so callers swap contents through setQuickOptionList, which keeps the
     * same list instance that observers may already hold.
     */
    private set

  /**
   * List of [OptionItem]'s to be rendered as options below the trim overlay in the
   * Thumbnail strip gallery. Defaults to play and pause and delete of a single video clip.
   * @see SpaceItem
   * @see ToggleOption
   */
  var quickOptionListTrimView: DataSourceArrayList<OptionItem> by ValueImp(
      DataSourceArrayList<OptionItem>().also {
        // Three groups give delete first, play/pause second and an empty trailing group; the
        // integer ids 3 and 2 let click handlers tell these two apart.
        SpaceItem.fillListSpacedByGroups(list = it, groups = listOf(
            listOf(QuickOptionItem(
                3,
                R.string.pesdk_editor_title_name,
                ImageSource.create(R.drawable.imgly_icon_delete)
            )),
            listOf(ToggleOption(
                2,
                R.string.pesdk_editor_title_name,
                ImageSource.create(R.drawable.imgly_icon_play_pause_option)
            )),
            listOf()
        ))
      }
  )
    private set

  object Event {
    private const val CLASS = "UiConfigComposition"

    /**
     * Event triggered when a value within [UiConfigComposition] changes.
     */
    const val CONFIG_DIRTY = "$CLASS.CONFIG_DIRTY"
  }

  /**
   * Replaces the current [quickOptionList] with the given option items.
   * @see SpaceItem
   * @see ToggleOption
   * @see ButtonOption
   */
  fun setQuickOptionList(vararg quickOptions: OptionItem) {
    // The vararg array is spread into a list so both overloads share one replace path on the
    // existing list.
    quickOptionList.set(listOf(*quickOptions))
  }

  /**
   * Replaces the current [quickOptionList] with the given option items.
   * @see SpaceItem
   * @see ToggleOption
   * @see ButtonOption
   */
  fun setQuickOptionList(quickOptionList: List<OptionItem>) {
    this.quickOptionList.set(quickOptionList)
  }

  /**
   * Replaces the current [quickOptionListTrimView] with the given option items.
   * @see SpaceItem
   * @see ToggleOption
   * @see ButtonOption
   */
  fun setQuickOptionListTrimView(vararg quickOptions: OptionItem) {
    quickOptionListTrimView.set(listOf(*quickOptions))
  }

  /**
   * Replaces the current [quickOptionListTrimView] with the given option items.
   * @see SpaceItem
   * @see ToggleOption
   * @see ButtonOption
   */
  fun setQuickOptionListTrimView(quickOptionList: List<OptionItem>) {
    this.quickOptionListTrimView.set(quickOptionList)
  }

  /**
   * Always false, so this UI config never counts as an edit to the document, however its lists are
   * changed.
   */
  override fun hasChanges(): Boolean = false

  /**
   * Always false, so values set here are never reported as differing from defaults.
   */
  override fun hasNonDefaults(): Boolean = false

  override fun clone(): Any {
    return super.clone()
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<UiConfigComposition> {
      // Required by Parcelable; the parcel constructor restores every ValueImp-backed field.
      override fun createFromParcel(source: Parcel) = UiConfigComposition(source)
      override fun newArray(size: Int) = arrayOfNulls<UiConfigComposition?>(size)
    }
  }
}
