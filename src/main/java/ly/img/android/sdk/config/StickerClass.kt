/*
 * Translates a deserialized sticker configuration into a SettingsList. applyOn first gathers
 * whichever bundled sticker categories and items load on this classpath. Then, for each non-null
 * property, it overwrites the matching list in UiConfigSticker or a static default on
 * ImageStickerAsset. Null properties leave existing settings alone, except categories, whose
 * absence installs the gathered default categories. Configured categories are resolved against the
 * gathered packs by identifier, and unknown items become new ImageStickerAsset entries registered
 * in AssetConfig.
 */
package ly.img.android.sdk.config

import android.util.Log

import ly.img.android.IMGLYProduct
import ly.img.android.R as ImgLySticker
import ly.img.android.pesdk.assets.sticker.animated.StickerPackAnimated
import ly.img.android.pesdk.assets.sticker.emoticons.StickerPackEmoticons
import ly.img.android.pesdk.assets.sticker.shapes.StickerPackShapes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.giphy.panels.items.GiphyStickerCategoryItem
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.ActivatableOption
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem
import ly.img.android.pesdk.ui.panels.item.PersonalStickerAddItem
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem
import ly.img.android.pesdk.ui.panels.item.StickerColorOption
import ly.img.android.pesdk.ui.panels.item.StickerOption
import ly.img.android.pesdk.ui.sticker.R as StickerR
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.sdk.config.StickerAction.BRIGHTNESS
import ly.img.android.sdk.config.StickerAction.COLOR
import ly.img.android.sdk.config.StickerAction.CONTRAST
import ly.img.android.sdk.config.StickerAction.DURATION
import ly.img.android.sdk.config.StickerAction.OPACITY
import ly.img.android.sdk.config.StickerAction.REMOVE_BACKGROUND
import ly.img.android.sdk.config.StickerAction.REPLACE
import ly.img.android.sdk.config.StickerAction.SATURATION
import ly.img.android.sdk.config.StickerAction.STRAIGHTEN
import ly.img.android.sdk.config.StickerCanvasAction.ADD
import ly.img.android.sdk.config.StickerCanvasAction.BRINGTOFRONT
import ly.img.android.sdk.config.StickerCanvasAction.DELETE
import ly.img.android.sdk.config.StickerCanvasAction.FLIP
import ly.img.android.sdk.config.StickerCanvasAction.REDO
import ly.img.android.sdk.config.StickerCanvasAction.UNDO
import ly.img.android.sdk.config.TintMode.ADJUSTMENTS
import ly.img.android.sdk.config.TintMode.COLORIZED
import ly.img.android.sdk.config.TintMode.NONE
import ly.img.android.sdk.config.TintMode.SOLID

/**
 * Every property is nullable, and null means the matching editor setting is not touched by
 * applyOn.
 */
class StickerClass {
  var actions: Array<StickerAction>? = null
  var canvasActions: Array<StickerCanvasAction>? = null
  var colors: Array<ColorPalette>? = null
  var categories: Array<StickerCategoryClass>? = null

  /**
   * Only true adds the personal-sticker entry at the head of the category list; null and false
   * behave alike.
   */
  var personalStickers: Boolean? = null
  /**
   * Written to the static ImageStickerAsset.PERSONAL_STICKER_OPTION_MODE, so it reaches beyond the
   * settings list passed to applyOn.
   */
  var defaultPersonalStickerTintMode: TintMode? = null

  fun applyOn(settingsList: SettingsList) {
    try {
      // emoticonsPack holds every category a configured identifier may refer to, while
      // stickerLists is the smaller default used when categories is null.
      val emoticonsPack = DataSourceIdItemList<AbstractIdItem>()
      val stickerLists = DataSourceIdItemList<AbstractIdItem>()

      // Each pack has its own try, so a pack whose classes are absent at runtime
      // (NoClassDefFoundError) is skipped without dropping the others.
      try {
        emoticonsPack.add(StickerPackEmoticons.getStickerCategory())
        stickerLists.add(StickerPackEmoticons.getStickerCategory())
      } catch (noClassDefFoundError: NoClassDefFoundError) {
      }

      try {
        emoticonsPack.add(StickerPackShapes.getStickerCategory())
        stickerLists.add(StickerPackShapes.getStickerCategory())
      } catch (noClassDefFoundError: NoClassDefFoundError) {
      }

      try {
        emoticonsPack.add(StickerPackAnimated.getStickerCategory())
        // The animated category is always resolvable by id but joins the default list only for the
        // VESDK product.
        if (settingsList.getProduct() === IMGLYProduct.VESDK) {
          stickerLists.add(StickerPackAnimated.getStickerCategory())
        }
      } catch (noClassDefFoundError: NoClassDefFoundError) {
      }

      try {
        // This category is resolvable by id only and never appears in the default list.
        emoticonsPack.add(GiphyStickerCategoryItem())
      } catch (noClassDefFoundError: NoClassDefFoundError) {
      }

      // Flat pool of all bundled sticker items, searched by item identifier when a configured
      // category lists items.
      val stickerPack = DataSourceIdItemList<AbstractIdItem>()

      try {
        stickerPack.addAll(StickerPackEmoticons.getStickerPack())
      } catch (noClassDefFoundError: NoClassDefFoundError) {
      }

      try {
        stickerPack.addAll(StickerPackShapes.getStickerPack())
      } catch (noClassDefFoundError: NoClassDefFoundError) {
      }

      try {
        stickerPack.addAll(StickerPackAnimated.getStickerPack())
      } catch (noClassDefFoundError: NoClassDefFoundError) {
      }

      val sticker = settingsList.getSettingsModel(UiConfigSticker::class.java)
      // A non-null colors replaces the list entirely: the pipette entry first, then the palette in
      // array order, so an empty array leaves just the pipette.
      colors?.let { colors ->
        sticker.stickerColorList.apply {
          clear()
          add(ColorPipetteItem(R.string.pesdk_common_title_pipettableColor))
          colors.forEach {
            // A palette entry without a color throws out of applyOn, after the list was cleared
            // and partly refilled.
            val color = it.color?.value
              ?: throw RuntimeException("Sticker color value is not defined")
            add(ColorItem(it.name, ColorAsset(color)))
          }
        }
      }

      // Personal stickers map SOLID and COLORIZED to TINT_STICKER and INK_STICKER, unlike
      // configured items below, which use SOLID_STICKER and COLORIZED_STICKER.
      defaultPersonalStickerTintMode?.let { tintMode ->
        val optionMode = when (tintMode) {
          NONE -> ImageStickerAsset.OPTION_MODE.NO_OPTIONS
          SOLID -> ImageStickerAsset.OPTION_MODE.TINT_STICKER
          COLORIZED -> ImageStickerAsset.OPTION_MODE.INK_STICKER
          ADJUSTMENTS -> ImageStickerAsset.OPTION_MODE.ADJUSTMENT_OPTIONS
        }
        ImageStickerAsset.PERSONAL_STICKER_OPTION_MODE = optionMode
      }

      // Rebuilt in the order actions lists them; a repeated action gives repeated buttons, and an
      // empty array leaves no options.
      actions?.let { actions ->
        sticker.optionList.apply {
          clear()
          actions.forEach {
            when (it) {
              BRIGHTNESS -> add(StickerOption(12))
              CONTRAST -> add(StickerOption(10))
              SATURATION -> add(StickerOption(11))
              // COLOR adds two buttons, so the option count can exceed the number of actions.
              COLOR -> {
                add(StickerColorOption(2, 0))
                add(StickerColorOption(1, 0))
              }
              OPACITY -> add(StickerOption(13))
              DURATION -> add(StickerOption(16))
              REPLACE -> add(StickerOption(14))
              STRAIGHTEN -> add(StickerOption(5))
              REMOVE_BACKGROUND -> {
                add(ActivatableOption(15, StickerR.string.pesdk_sticker_button_remove_bg,
                    R.drawable.imgly_icon_option_bgremoval))
              }
              else -> {
              }
            }
          }
        }
      }
      // The three groups and their order are fixed whatever order canvasActions uses; takeIf turns
      // unlisted actions into null entries, e.g. [UNDO, ADD] gives groups [add, null], [null,
      // null], [undo, null].
      canvasActions?.let { canvasActions ->
        SpaceItem.fillListSpacedByGroups(list = sticker.quickOptionList, groups = listOf(
            listOf(
                QuickOptionItem(0,
                    StickerR.string.pesdk_sticker_button_add,
                    ImageSource.create(R.drawable.imgly_icon_add))
                    .takeIf { canvasActions.contains(ADD) },
                QuickOptionItem(7,
                    StickerR.string.pesdk_sticker_button_delete,
                    ImageSource.create(R.drawable.imgly_icon_delete))
                    .takeIf { canvasActions.contains(DELETE) }
            ),
            listOf(
                QuickOptionItem(3,
                    StickerR.string.pesdk_sticker_button_flipH,
                    ImageSource.create(R.drawable.imgly_icon_horizontal_flip))
                    .takeIf { canvasActions.contains(FLIP) },
                QuickOptionItem(6,
                    StickerR.string.pesdk_sticker_button_bringToFront,
                    ImageSource.create(R.drawable.imgly_icon_to_front))
                    .takeIf { canvasActions.contains(BRINGTOFRONT) }
            ),
            listOf(
                HistoryOption(9, R.drawable.imgly_icon_undo, false)
                    .takeIf { canvasActions.contains(UNDO) },
                HistoryOption(8, R.drawable.imgly_icon_redo, false)
                    .takeIf { canvasActions.contains(REDO) }
            )
        ))
      }

      // With categories set, the category list is cleared and rebuilt from them; an empty array
      // leaves only the optional personal entry.
      categories?.let { categories ->
        val config: AssetConfig = settingsList.getConfig()
        sticker.stickerLists.apply {
          clear()

          if (personalStickers == true) {
            add(PersonalStickerAddItem())
          }
          categories.forEach {
            val categoryId = it.identifier
              ?: throw RuntimeException("Sticker category must have an identifier")

            // Null when no gathered category carries this id, a case both branches below handle.
            val categoryRef = emoticonsPack.findById<AbstractIdItem>(categoryId, true)

            // The provider is applied before the category is built and may receive a null
            // reference.
            it.provider?.applyOn(settingsList, categoryRef)

            // With items, a new StickerCategoryItem is built; the thumbnail tries the category
            // URI, then the gathered category's thumbnail, then the first item with a thumbnail
            // URI, then the broken-file drawable.
            if (it.items != null) {
              add(
                  StickerCategoryItem(categoryId,
                      it.name ?: categoryRef?.name,
                      it.thumbnailURI?.uri?.let { ImageSource.create(it) }
                          ?: categoryRef?.thumbnailSource
                          ?: ImageSource.create(it.items?.find { it.thumbnailURI?.uri != null }?.thumbnailURI?.uri)
                          ?: ImageSource.create(ImgLySticker.drawable.imgly_broken_or_missing_file),
                      it.items?.map {
                        // Items need an identifier just as categories do; a missing one throws out
                        // of applyOn.
                        val itemId = it.identifier
                          ?: throw RuntimeException("Sticker item must have an identifier")

                        // A bundled item with this id is reused, with name and thumbnail
                        // overridden when given; if the match is not an ImageStickerItem, the cast
                        // yields null and a new asset is built as for unknown ids.
                        val sticker = stickerPack.findById<AbstractIdItem>(itemId)
                            ?.apply {
                              it.name?.let { name = it }
                              it.thumbnailURI?.uri?.let { thumbnailSource = ImageSource.create(it) }
                            } as? ImageStickerItem
                            ?: run {
                              // Unknown ids require a stickerURI, and the item's tintMode, with
                              // null treated like NONE, picks the asset's option mode.
                              val asset = ImageStickerAsset(itemId,
                                  it.stickerURI?.uri?.let { ImageSource.create(it) }
                                  ?: throw RuntimeException("Sticker stickerURI is missing"), when (it.tintMode) {
                                null,
                                NONE -> ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                                SOLID -> ImageStickerAsset.OPTION_MODE.SOLID_STICKER
                                COLORIZED -> ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER
                                ADJUSTMENTS -> ImageStickerAsset.OPTION_MODE.ADJUSTMENT_OPTIONS
                              })
                              // The asset is registered under the same itemId that the list item
                              // below receives.
                              config.addAsset(true, asset)
                              // With no thumbnailURI, the sticker image itself serves as the
                              // thumbnail.
                              ImageStickerItem(itemId,
                                  it.name,
                                  it.thumbnailURI?.uri?.let { ImageSource.create(it) }
                                      ?: it.stickerURI?.uri?.let { ImageSource.create(it) }
                              )
                            }

                        sticker
                      }!!
                  )
              )
            } else {
              // Without items, the id must name a gathered category; an unknown id is logged and
              // skipped rather than thrown.
              if (categoryRef == null) {
                Log.i("ConfigLoader", "Does not found sticker category with id $categoryId")
                return@forEach
              }

              // Overrides are written onto the gathered category object itself before it is added.
              it.thumbnailURI?.uri?.let { categoryRef.thumbnailSource = ImageSource.create(it) }
              it.name?.let { categoryRef.name = it }

              add(categoryRef)
            }
          }
        }
      } ?: run {
        // No categories configured: use the default sticker categories
        val defaultLists = ArrayList<AbstractIdItem>(stickerLists)
        // The personal entry goes at index 0 of a copy, so stickerLists itself is not changed.
        if (personalStickers == true) {
          defaultLists.add(0, PersonalStickerAddItem())
        }
        // Replaces the whole category list at once rather than clearing and adding.
        sticker.setStickerLists(defaultLists)
      }

    } catch (err: NoClassDefFoundError) {
      // A NoClassDefFoundError that escapes the per-pack guards ends applyOn quietly, keeping
      // whatever was already applied.
      return
    }
  }

}
