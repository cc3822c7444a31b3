/*
 * Sticker selection panel. On attach it binds the category list from UiConfigSticker to a
 * horizontal list, restores the last chosen category by replaying a click on it, and listens for
 * removals from that list. Each click is routed by item type: a category fills the grid or shows
 * its own fragment in the container, the add item opens the gallery picker, and a sticker goes to
 * chooseSticker. chooseSticker either adds a new image sticker layer or changes the layer that was
 * selected at attach time. Gallery results and custom fragment selections both register a
 * temporary asset, then reach chooseSticker on the main thread.
 */
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ly.img.android.PESDK;
import ly.img.android.SourceType;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings;
import ly.img.android.pesdk.backend.model.state.layer.SpriteLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.ImgLyActivity;
import ly.img.android.pesdk.ui.adapter.DataSourceInterface;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigSticker;
import ly.img.android.pesdk.ui.model.state.UiStateSticker;
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem;
import ly.img.android.pesdk.ui.panels.item.CustomStickerCategoryItem;
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem;
import ly.img.android.pesdk.ui.panels.item.PersonalStickerAddItem;
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem;
import ly.img.android.pesdk.ui.sticker.R;
import ly.img.android.pesdk.ui.sticker.custom.CustomStickerSelectedListener;
import ly.img.android.pesdk.ui.sticker.custom.CustomStickersFragment;
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList;
import ly.img.android.pesdk.ui.utils.IntentUtils;
import ly.img.android.pesdk.ui.widgets.DraggableExpandView;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import ly.img.android.pesdk.utils.DataSourceArrayList;
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Implementation of the Sticker panel that loads all items,
 * initialize the layout, and manages the switching between the expanded and collapsed view.
 */
public class StickerToolPanel extends AbstractToolPanel implements DataSourceListAdapter.OnItemClickListener<AbstractIdItem>, DataSourceArrayList.Callback, CustomStickerSelectedListener
{
  /**
   * Each custom category fragment is tagged with this prefix plus the item id, so lookup uses the
   * exact tag and bulk removal or hiding matches by contains.
   */
  private static final String CUSTOM_STICKERS_FRAGMENT_TAG = "CUSTOM_STICKERS_FRAGMENT_TAG";
  public static final String TOOL_ID = "imgly_tool_sticker_selection";
  /**
   * Shared static intent whose data, type and MIME extra onAttached sets again on every attach;
   * useGalleryUploadAction launches a copy of it.
   */
  public static Intent STICKER_PICKER_INTENT = IntentUtils.getImagePickerIntent(false);
  private static final int LAYOUT = R.layout.imgly_panel_tool_sticker;
  private RecyclerView gridView;
  private DataSourceListAdapter gridAdapter;
  private HorizontalListView listView;
  private DataSourceListAdapter categoryListAdapter;
  /**
   * Captured once in onAttached from the current layer selection; null makes chooseSticker create
   * a new layer instead of editing one.
   */
  private ImageStickerLayerSettings selectedSticker;

  /**
   * Blocks further sticker clicks once one is handled. It is cleared only when chooseSticker edits
   * an existing layer or on onDetached, so after a new layer is attached it stays set.
   */
  private boolean clickedOnSticker = false;
  private DraggableExpandView expandView;
  private UiStateSticker uiStateSticker;
  private AssetConfig assetConfig;
  private LayerListSettings layerSettings;
  private UiConfigSticker uiConfigSticker;
  private FragmentContainerView customStickersContainer;

  /**
   * The four models are fetched once here and used by the attach, click and detach paths.
   */
  public StickerToolPanel(@NonNull StateHandler stateHandler)
  {
    super(stateHandler);
    assetConfig = stateHandler.getSettingsModel(AssetConfig.class);
    layerSettings = stateHandler.getSettingsModel(LayerListSettings.class);
    uiConfigSticker = stateHandler.getSettingsModel(UiConfigSticker.class);
    uiStateSticker = stateHandler.getStateModel(UiStateSticker.class);
  }

  @Override
  protected int getLayoutResource()
  {
    return LAYOUT;
  }

  @Override
  protected Animator createShowAnimator(View panelView)
  {
    // The list slides up by its full height and the expand view by half its height, both fading in
    // together over 300 ms.
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(
        ObjectAnimator.ofFloat(listView, "alpha", 0, 1),
        ObjectAnimator.ofFloat(expandView, "alpha", 0, 1),
        ObjectAnimator.ofFloat(listView, "translationY", listView.getHeight(), 0),
        ObjectAnimator.ofFloat(expandView, "translationY", expandView.getHeight() / 2f, 0)
    );
    animatorSet.addListener(new SetHardwareAnimatedViews(listView, expandView));
    animatorSet.setDuration(300);
    return animatorSet;
  }

  @Override
  protected Animator createExitAnimator(View panelView)
  {
    // The whole panel fades out and slides down by the list's height, also over 300 ms.
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(
        ObjectAnimator.ofFloat(panelView, "alpha", 1, 0),
        ObjectAnimator.ofFloat(panelView, "translationY", 0, listView.getHeight())
    );
    animatorSet.addListener(new SetHardwareAnimatedViews(panelView));
    animatorSet.setDuration(300);
    return animatorSet;
  }

  @Override
  protected void onAttached(@NonNull Context context, @NonNull View view)
  {
    super.onAttached(context, view);

    //Remove all Custom Stickers Fragments left over in the fragment manager
    findAndRemoveAllCustomStickerFragments();

    STICKER_PICKER_INTENT.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
    STICKER_PICKER_INTENT.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*" });
    selectedSticker = getStickerLayerSettings();

    gridView = view.findViewById(R.id.grid);
    listView = view.findViewById(ly.img.android.pesdk.ui.R.id.optionList);
    expandView = view.findViewById(R.id.expandView);
    customStickersContainer = view.findViewById(R.id.custom_stickers_container);
    // The same list object backs the category adapter and receives this panel as a callback;
    // onDetached removes that callback.
    DataSourceIdItemList<AbstractIdItem> stickerLists = uiConfigSticker.getStickerLists();

    stickerLists.addCallback(this);

    if (listView != null)
    {
      categoryListAdapter = new DataSourceListAdapter();

      categoryListAdapter.setData(stickerLists);
      categoryListAdapter.setOnItemClickListener(this);
      listView.setAdapter(categoryListAdapter);
    }

    if (gridView != null)
    {
      gridAdapter = new DataSourceListAdapter();
      gridAdapter.setOnItemClickListener(this);
      gridView.setAdapter(gridAdapter);
    }

    // Restores the saved category index. If the entity there is not one of the two category types,
    // the loop scans from index 0 for the first one. For example, with a non-category at 0 and a
    // StickerCategoryItem at 1, the loop reads index 0, then 1, and stops. If no category is
    // found, the last item scanned is used. A null entity skips the restore.
    DataSourceInterface entityAt = categoryListAdapter.getEntityAt(uiStateSticker.getSelectedCategory());

    for (int i = 0; entityAt != null && !(entityAt instanceof StickerCategoryItem) && !(entityAt instanceof CustomStickerCategoryItem) && i < categoryListAdapter.getItemCount(); i++)
    {
      entityAt = categoryListAdapter.getEntityAt(i);
    }

    if (entityAt != null)
    {
      // Dispatching the click runs onItemClick, which fills the grid or shows the fragment and
      // opens the expand view. setSelection only updates the highlight.
      categoryListAdapter.dispatchOnItemClick(entityAt);
      categoryListAdapter.setSelection(entityAt);
    }
  }

  /**
   * Starts the picker through the activity's result callback. Only RESULT_OK is handled, and only
   * an image source becomes a sticker: it is registered in AssetConfig, added to the personal
   * sticker list, then applied on the main thread. A non-image source shows a toast. A missing
   * picker activity shows a different toast.
   */
  protected void useGalleryUploadAction()
  {
    final ImgLyActivity mainActivity = getActivity();
    Intent imagePickIntent = new Intent(STICKER_PICKER_INTENT);
    try
    {
      mainActivity.getActivityResult(imagePickIntent, (resultCode, data) -> {
        if (resultCode == Activity.RESULT_OK)
        {
          if (SourceType.detectTypeSafe(data.getData()) == SourceType.IMAGE)
          {
            ImageStickerAsset galleryImage = ImageStickerAsset.createTemporaryStickerAsset(data.getData());
            StateHandler stateHandler = getStateHandler();
            AssetConfig assetConfig = stateHandler.get(AssetConfig.class);
            assetConfig.addAsset(galleryImage);
            UiConfigSticker uiConfigSticker = stateHandler.get(UiConfigSticker.class);
            uiConfigSticker.addToPersonalStickerList(ImageStickerItem.createFromAsset(galleryImage));

            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable()
            {
              @Override
              public void run()
              {
                chooseSticker(galleryImage);
              }
            });
          } else
          {
            Toast.makeText(PESDK.getAppContext(), ly.img.android.R.string.imgly_unknown_source_from_gallery, Toast.LENGTH_LONG).show();
          }
        }
      });
    } catch (ActivityNotFoundException e)
    {
      Toast.makeText(PESDK.getAppContext(), ly.img.android.R.string.imgly_no_gallery_found, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected Class<? extends Settings>[] getHistorySettings()
  {
    // Only layer list changes are recorded in history for this panel.
    return new Class[] { LayerListSettings.class };
  }

  @Override
  protected int onBeforeDetach(@NonNull View toolPanelView, boolean reason)
  {
    // When the flag is true, the layer selection is cleared before the superclass handles
    // detaching.
    if (reason)
    {
      layerSettings.setSelected(null);
    }
    return super.onBeforeDetach(toolPanelView, reason);
  }

  @Override
  protected void onDetached()
  {
    // Unregisters from the category list so removal callbacks stop, and clears the sticker click
    // guard for the next attach.
    uiConfigSticker.getStickerLists().removeCallback(this);
    clickedOnSticker = false;
  }

  @Override
  public void onDetach()
  {
    // Fragments are told the panel is closing before they are removed.
    dispatchPanelClosedToCustomStickerFragments();
    findAndRemoveAllCustomStickerFragments();
  }

  private void dispatchPanelClosedToCustomStickerFragments()
  {
    for (Fragment fragment : getSupportFragmentManager().getFragments())
    {
      if (fragment instanceof CustomStickersFragment)
      {
        ((CustomStickersFragment)fragment).onStickerPanelClosed();
      }
    }
  }

  private void findAndRemoveAllCustomStickerFragments()
  {
    // The transaction is created only when a matching fragment exists, and all matches are removed
    // in one commitNow. This makes them gone before the caller continues.
    FragmentTransaction transaction = null;
      for (Fragment fragment : getSupportFragmentManager().getFragments())
      {
        if (fragment.getTag() != null && fragment.getTag().contains(CUSTOM_STICKERS_FRAGMENT_TAG))
        {
          if (transaction == null)
          {
            transaction = getSupportFragmentManager().beginTransaction();
          }
          transaction.remove(fragment);
        }
      }

      if (transaction != null)
      {
        transaction.commitNow();
      }

  }

  private void findAndHideAllCustomStickerFragments(@Nullable Fragment expecionFragment)
  {
    // Hides every tagged fragment except the one passed in; null hides them all. The commit is
    // asynchronous.
    FragmentTransaction transaction = null;
    FragmentManager supportFragmentManager = getSupportFragmentManager();
    for (Fragment fragment : supportFragmentManager.getFragments())
    {
      if (fragment != expecionFragment && fragment.getTag() != null && fragment.getTag().contains(CUSTOM_STICKERS_FRAGMENT_TAG))
      {
        if (transaction == null)
        {
          transaction = supportFragmentManager.beginTransaction();
        }
        transaction.hide(fragment);
      }
    }
    if (transaction != null)
    {
      transaction.commit();
    }
  }

  private CustomStickersFragment findCustomStickersFragment(String itemId)
  {
    // Exact tag match; a fragment under this tag is cast to CustomStickersFragment.
    Fragment fragmentByTag = getSupportFragmentManager().findFragmentByTag(CUSTOM_STICKERS_FRAGMENT_TAG + itemId);
    return fragmentByTag == null ? null : (CustomStickersFragment)fragmentByTag;
  }

  private ImageStickerLayerSettings getStickerLayerSettings()
  {
    // Returns null when nothing is selected or the selected layer is not an image sticker.
    AbsLayerSettings absLayerSettings = layerSettings.getSelected();

    if (absLayerSettings instanceof ImageStickerLayerSettings)
    {
      return (ImageStickerLayerSettings)absLayerSettings;
    }

    return null;
  }

  public void chooseSticker(@NonNull ImageStickerAsset imageStickerAsset)
  {
    // With no captured selection a new layer is created; otherwise the selected layer gets the new
    // asset.
    if (selectedSticker == null)
    {
      attachSticker(imageStickerAsset);
    } else
    {
      selectedSticker.setStickerConfig(imageStickerAsset);

        // Assets with no options get their solid and colorize colors set to transparent, so
        // earlier color settings do not carry over.
        if (ImageStickerAsset.OPTION_MODE.NO_OPTIONS.equals(imageStickerAsset.getOptionMode())) {
            selectedSticker.setSolidColor(Color.TRANSPARENT);
            selectedSticker.setColorizeColor(Color.TRANSPARENT);
        }

      clickedOnSticker = false;
    }
    if (expandView != null)
    {
      // The grid or fragment area is collapsed after every choice.
      expandView.close();
    }
  }

  @Override
  public void onItemClick(AbstractIdItem item)
  {
    // The guard only stops sticker clicks; add and category clicks still go through.
    if (!clickedOnSticker && item instanceof ImageStickerItem)
    {
      clickedOnSticker = true;
      // The item resolves its asset from the map of registered image sticker assets.
      chooseSticker(((ImageStickerItem) item).getData(assetConfig.getAssetMap(ImageStickerAsset.class)));
    }
    else if (item instanceof PersonalStickerAddItem)
    {
      useGalleryUploadAction();
    }
    else if (item instanceof StickerCategoryItem)
    {
      gridView.setVisibility(View.VISIBLE);
      customStickersContainer.setVisibility(View.GONE);

      // Passing null hides every custom fragment, since the plain grid is now shown.
      findAndHideAllCustomStickerFragments(null);

      int position = categoryListAdapter.getPosition(item);
      // The position is stored so the next onAttached can reopen this category.
      uiStateSticker.setSelectedCategory(position);
      // Scrolling is reset before the data is swapped, so a new category starts at its top.
      gridView.scrollToPosition(0);
      gridAdapter.setData(((StickerCategoryItem) item).getStickerList());
      if (expandView != null)
      {
        // Opening is posted to the view's queue, so it runs after the current click handling
        // finishes.
        expandView.post(() -> expandView.open());
      }
    } else if (item instanceof CustomStickerCategoryItem)
    {
      CustomStickersFragment customStickersFragment = findCustomStickersFragment(item.getId());
      gridView.setVisibility(View.GONE);
      customStickersContainer.setVisibility(View.VISIBLE);

      int position = categoryListAdapter.getPosition(item);
      uiStateSticker.setSelectedCategory(position);

      if (customStickersFragment == null)
      {
        Class<? extends CustomStickersFragment> fragmentClass = ((CustomStickerCategoryItem)item).getFragmentClass();
        try
        {
          // newInstance needs an accessible no-argument constructor. On any failure the trace is
          // printed and no fragment is added.
          customStickersFragment = fragmentClass.newInstance();
          customStickersFragment.setStickerSelectedListener(this);
          // The new fragment is tagged with the prefix plus the item id, so later clicks find it
          // and show it again.
          getSupportFragmentManager().beginTransaction().add(R.id.custom_stickers_container, customStickersFragment, CUSTOM_STICKERS_FRAGMENT_TAG + item.getId()).commitAllowingStateLoss();
        } catch (Exception e)
        {
          e.printStackTrace();
        }
      } else
      {
        getSupportFragmentManager().beginTransaction().show(customStickersFragment).commitAllowingStateLoss();
      }

      // Hides the other custom fragments, keeping the one just added or shown. If creation failed,
      // the argument is null and all are hidden.
      findAndHideAllCustomStickerFragments(customStickersFragment);

      if (expandView != null)
      {
        expandView.post(() -> expandView.open());
      }
    }
  }

  public void attachSticker(@NonNull ImageStickerAsset imageStickerAsset)
  {
    StateHandler stateHandler = getStateHandler();
    // The local variable shadows the field; the field is reached through this.layerSettings.
    SpriteLayerSettings layerSettings = stateHandler.createLayerSettingsModel(ImageStickerLayerSettings.class, imageStickerAsset);
    this.layerSettings.addLayer(layerSettings);
    this.layerSettings.setSelected(layerSettings);
    // Adds the new layer, selects it and saves local state.
    saveLocalState();
  }

  @Override
  public void listItemRemoved(List list, int index)
  {
    // Runs 100 ms later. If the removed index was the saved category, the same index is clicked
    // again, which now holds the next item. For example, with [A, B, C] and B selected at 1,
    // removing B makes C the item at 1, so C is clicked and selected.
    listView.postDelayed(() -> {
      if (uiStateSticker.getSelectedCategory() == index)
      {
        categoryListAdapter.dispatchOnItemClick(index);
        categoryListAdapter.setSelection(index);
      }
    }, 100);
  }

  @Override
  public void beforeListItemRemoved(List list, int index)
  {

  }

  @Override
  public void beforeListItemsRemoved(List list, int start, int end)
  {

  }

  @Override
  public void listInvalid(List list)
  {

  }

  @Override
  public void listItemAdded(List list, int index)
  {

  }

  @Override
  public void listItemChanged(List list, int index)
  {

  }

  @Override
  public void listItemsAdded(List list, int start, int end)
  {

  }

  @Override
  public void listItemsRemoved(List list, int start, int end)
  {
    listView.postDelayed(() -> {
      // The range is start-inclusive and end-exclusive: removing 2..4 affects a saved index of 2
      // or 3 but not 4. The saved index is read again when the delayed task runs.
      if (uiStateSticker.getSelectedCategory() >= start && uiStateSticker.getSelectedCategory() < end)
      {
        categoryListAdapter.dispatchOnItemClick(uiStateSticker.getSelectedCategory());
        categoryListAdapter.setSelection(uiStateSticker.getSelectedCategory());
      }
    }, 100);
  }

  /**
   * Called by a custom sticker fragment. The source is registered as a temporary asset and applied
   * on the main thread. Unlike gallery picks, it is not added to the personal list.
   */
  @Override
  public void onStickerSelected(ImageSource imageSource)
  {
    final ImageStickerAsset stickerAsset = ImageStickerAsset.createTemporaryStickerAsset(imageSource);

    getStateHandler().get(AssetConfig.class).addAsset(stickerAsset);

    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable()
    {
      @Override
      public void run()
      {
        chooseSticker(stickerAsset);
      }
    });
  }
}
