/*
 * Lets the user pick a frame asset from the configured frame list. It shows only frames that are
 * the none frame, fit any aspect, suit free crop or match the current crop aspect, and
 * onAspectChange swaps in a filter for a new aspect. A click applies the asset to FrameSettings
 * and resets its scale to the asset's fixed relative scale, unless a real frame was already set
 * when the panel opened. Detaching while the none frame is chosen ends frame edit mode.
 */
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.backend.model.config.FrameAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.FrameSettings;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.linker.ConfigMap;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.frame.R;
import ly.img.android.pesdk.ui.model.state.UiConfigFrame;
import ly.img.android.pesdk.ui.panels.item.FrameItem;
import ly.img.android.pesdk.ui.utils.FilteredDataSourceIdItemList;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews;

public class FrameToolPanel extends AbstractToolPanel implements DataSourceListAdapter.OnItemClickListener<FrameItem> {
    public static final String TOOL_ID = "imgly_tool_frame_replacement";
    private static final int LAYOUT = R.layout.imgly_panel_tool_frame;

    /**
     * The filter closures read this field when they run, so updating it changes which frames pass.
     */
    private CropAspectAsset currentAspect;
    private HorizontalListView listView;
    /**
     * True when the panel opened over a real frame; in that case picking a new frame keeps the
     * user's scale.
     */
    private boolean keepFrameScale = false;

    /**
     * Filtered view over the configured frame list; the adapter is bound to it, not to the source.
     */
    private FilteredDataSourceIdItemList<FrameItem> itemList = new FilteredDataSourceIdItemList<FrameItem>();


    private FrameSettings frameSettings;
    private AssetConfig assetConfig;
    private ConfigMap<FrameAsset> frameAssets;
    private UiConfigFrame uiConfig;

    public FrameToolPanel(StateHandler stateHandler) {
        super(stateHandler);
        frameSettings = stateHandler.getSettingsModel(FrameSettings.class);
        assetConfig = stateHandler.getSettingsModel(AssetConfig.class);
        frameAssets = assetConfig.getAssetMap(FrameAsset.class);
        uiConfig = stateHandler.getStateModel(UiConfigFrame.class);
    }

    @Override
    protected int getLayoutResource() {
        return LAYOUT;
    }

    /**
     * Stores the new aspect and then installs a filter with the same rule as onAttached.
     */
    protected void onAspectChange(TransformSettings transformSettings) {
        currentAspect = transformSettings.getAspectConfig();
        itemList.setFilter(new FilteredDataSourceIdItemList.Filter<FrameItem>() {
            @Override
            public boolean writeItem(FrameItem itemToFilter) {
                final FrameAsset asset = itemToFilter.getData(frameAssets);
                // For example, a frame made for a square crop passes only while the crop aspect
                // equals it, unless it also fits any aspect or suits free crop.
                return asset.isNonFrame() || asset.isAspectFittingFrame() || asset.hasEqualAspect(currentAspect) || asset.isFreeCrop();
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onAttached(Context context, View viewToAttach) {
        super.onAttached(context, viewToAttach);
        listView = viewToAttach.findViewById(ly.img.android.pesdk.ui.R.id.optionList);
        // The aspect is read before the filter is installed, so the first filtering uses the
        // current crop.
        currentAspect = getStateHandler().getStateModel(TransformSettings.class).getAspectConfig();

        itemList.setSource(uiConfig.getFrameList());
        itemList.setFilter(new FilteredDataSourceIdItemList.Filter<FrameItem>() {
            @Override
            public boolean writeItem(FrameItem itemToFilter) {
                final FrameAsset asset = itemToFilter.getData(frameAssets);
                return asset.isNonFrame() || asset.isAspectFittingFrame() || asset.hasEqualAspect(currentAspect) || asset.isFreeCrop();
            }
        });

        DataSourceListAdapter listAdapter = new DataSourceListAdapter();
        listAdapter.setData(itemList);
        // The current frame is looked up by id so it is highlighted in the list.
        FrameItem selectedItem = itemList.findById(frameSettings.getFrameConfig().getId());
        listAdapter.setSelection(selectedItem);
        listAdapter.setOnItemClickListener(this);

        if (listView != null) listView.setAdapter(listAdapter);

        // Read from the frame at attach time and not updated by later clicks, so picking several
        // frames in one visit keeps the same scale rule.
        keepFrameScale = !"imgly_frame_none".equals(frameSettings.getFrameConfig().getId());
    }

    @Override
    public void onDetach() {
        // Edit mode is cleared only when the none frame remains; with a real frame it is left as
        // it is.
        if ("imgly_frame_none".equals(frameSettings.getFrameConfig().getId())) {
            frameSettings.setInEditMode(false);
        }
    }

    @Override
    protected int onBeforeDetach(View viewToDetach, boolean animated) {
        return super.onBeforeDetach(viewToDetach, animated);
    }

    @Override
    protected Class<? extends Settings>[] getHistorySettings() {
        return new Class[]{FrameSettings.class, LayerListSettings.class};
    }

    @Override
    protected int getHistoryLevel() {
        return 1;
    }

    @Override
    protected void onDetached() {
    }

    @Override
    protected Animator createShowAnimator(View viewToAnimate) {

        final AnimatorSet animation = new AnimatorSet();
        animation.playTogether(
                ObjectAnimator.ofFloat(viewToAnimate, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(viewToAnimate, "translationY", listView != null ? listView.getHeight() : 0, 0)
        );
        animation.addListener(new SetHardwareAnimatedViews(viewToAnimate));
        animation.setDuration(300);
        return animation;
    }

    @Override
    protected Animator createExitAnimator(View viewToAnimate) {
        final AnimatorSet animation = new AnimatorSet();
        animation.playTogether(
                ObjectAnimator.ofFloat(viewToAnimate, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(viewToAnimate, "translationY", 0, listView != null ? listView.getHeight() : 0)
        );
        animation.addListener(new SetHardwareAnimatedViews(viewToAnimate));
        animation.setDuration(300);

        return animation;
    }

    @Override
    public void onItemClick(FrameItem item) {
        FrameAsset frame = item.getData(assetConfig.getAssetMap(FrameAsset.class));

        frameSettings.setFrameConfig(frame);
        if (!keepFrameScale) frameSettings.setFrameScale(frame.getFixedRelativeScale());
    }
}
