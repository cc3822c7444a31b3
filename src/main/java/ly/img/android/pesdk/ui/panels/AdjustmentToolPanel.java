/*
 * Panel that edits ColorAdjustmentSettings through an option list and one shared slider. Tapping
 * an option toggles currentSeekMode. updateSeekBar then maps the chosen setting into the slider's
 * range of -1 to 1 and animates the slider in or out. Slider changes are mapped back and written
 * to the settings, while closing the slider or releasing its thumb saves a local history step. An
 * optional quick list offers undo and redo, and the panel slides in and out by the option list's
 * height.
 */
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.adjustment.R;
import ly.img.android.pesdk.ui.model.state.UiConfigAdjustment;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.item.AdjustOption;
import ly.img.android.pesdk.ui.panels.item.OptionItem;
import ly.img.android.pesdk.ui.panels.item.ToggleOption;
import ly.img.android.pesdk.ui.utils.SetVisibilityAfterAnimation;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import ly.img.android.pesdk.ui.widgets.SeekSlider;
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews;

public class AdjustmentToolPanel extends AbstractToolPanel implements SeekSlider.OnSeekBarChangeListener, DataSourceListAdapter.OnItemClickListener<AdjustOption> {
    /**
     * Ids are compared with each item's getId(); OPTION_NONE and OPTION_RESET both hide the
     * slider.
     */
    public static final int OPTION_NONE = 2;
    public static final int OPTION_UNDO = 0;
    public static final int OPTION_REDO = 1;
    public static final int OPTION_GAMMA = 3;
    public static final int OPTION_CLARITY = 4;
    public static final int OPTION_CONTRAST = 5;
    public static final int OPTION_SATURATION = 6;
    public static final int OPTION_BRIGHTNESS = 7;
    public static final int OPTION_TEMPERATURE = 8;
    public static final int OPTION_HIGHLIGHT = 9;
    public static final int OPTION_EXPOSURE = 10;
    public static final int OPTION_SHADOW = 11;
    public static final int OPTION_BLACKS = 12;
    public static final int OPTION_WHITES = 13;
    public static final int OPTION_SHARPNESS = 15;
    public static final int OPTION_RESET = 14;
    private static final int LAYOUT = R.layout.imgly_panel_tool_adjust;
    public static final String TOOL_ID = "imgly_tool_adjustment";
    private HorizontalListView listView;
    /**
     * Kept across detach and re-attach, so onAttached can reselect the previous option.
     */
    private int currentSeekMode = OPTION_NONE;
    private SeekSlider seekBar;
    private RecyclerView quickOptionListView;
    private ArrayList<OptionItem> quickOptionList;
    private ColorAdjustmentSettings colorAdjustmentSettings;
    private DataSourceListAdapter adjustmentListAdapter;
    private DataSourceListAdapter quickListAdapter;
    private UiConfigAdjustment uiConfig;


    public AdjustmentToolPanel(StateHandler stateHandler) {
        super(stateHandler);
        colorAdjustmentSettings = stateHandler.getSettingsModel(ColorAdjustmentSettings.class);
        uiConfig = stateHandler.getStateModel(UiConfigAdjustment.class);
    }

    protected void onHistoryButtonStateChanged(HistoryState historyState) {
        if (quickOptionList != null)
            for (OptionItem it : quickOptionList) {
                if (it instanceof ToggleOption) {
                    ToggleOption toggleItem = (ToggleOption) it;
                    // Both buttons check history level 1. quickListAdapter is always set together
                    // with quickOptionList, so it is non-null here.
                    boolean enabled = (toggleItem.getId() == OPTION_REDO && historyState.hasRedoState(1)) || (toggleItem.getId() == OPTION_UNDO && historyState.hasUndoState(1));
                    toggleItem.setEnabled(enabled);
                    quickListAdapter.invalidateItem(toggleItem);
                }
            }

    }

    @Override
    protected Class<? extends Settings>[] getHistorySettings() {
        // Only ColorAdjustmentSettings takes part in history saves and reverts.
        return new Class[]{ColorAdjustmentSettings.class};
    }


    @Override
    protected int getLayoutResource() {
        return LAYOUT;
    }

    @Override
    protected void onAttached(Context context, final View view) {
        super.onAttached(context, view);

        // The option list id comes from the shared ui R class, while the other ids come from the
        // adjustment module's R.
        listView = view.findViewById(ly.img.android.pesdk.ui.R.id.optionList);

        adjustmentListAdapter = new DataSourceListAdapter();
        List<AdjustOption> optionList = createOptionList();
        adjustmentListAdapter.setData(optionList);
        adjustmentListAdapter.setOnItemClickListener(this);
        listView.setAdapter(adjustmentListAdapter);
        quickOptionListView = view.findViewById(R.id.quickOptionList);
        // The quick list is optional in the layout; without it quickOptionList stays null and the
        // undo/redo update skips.
        if (quickOptionListView != null) {
            quickListAdapter = new DataSourceListAdapter();
            quickOptionList = createQuickOptionList();
            quickListAdapter.setData(quickOptionList);
            quickListAdapter.setOnItemClickListener(new QuickListClickListener());
            quickOptionListView.setAdapter(quickListAdapter);
        }

        seekBar = view.findViewById(R.id.seekBar);
        seekBar.setAlpha(0);
        seekBar.setOnSeekBarChangeListener(this);
        // The height is only known after layout, so the hidden slider and the quick list are moved
        // down by the slider's height in a posted runnable.
        seekBar.post(new Runnable() {
            @Override
            public void run() {
                seekBar.setAlpha(0);
                seekBar.setTranslationY(seekBar.getHeight());
                if (quickOptionListView != null) {
                    quickOptionListView.setTranslationY(seekBar.getHeight());
                }
            }
        });
        // Restores the option chosen before the panel was last closed: it selects and scrolls to
        // that option and shows the slider again.
        if (currentSeekMode != AdjustmentToolPanel.OPTION_NONE && currentSeekMode != AdjustmentToolPanel.OPTION_RESET) {

            for (int i = 0; i < optionList.size(); i++) {
                AdjustOption adjustOption = optionList.get(i);
                if (adjustOption.getId() == currentSeekMode) {
                    adjustmentListAdapter.setSelection(adjustOption);
                    listView.scrollToPosition(i);
                    updateSeekBar();
                    break;
                }
            }
        }
    }

    protected ArrayList<OptionItem> createQuickOptionList() {
        return uiConfig.getQuickOptionList();
    }

    protected ArrayList<AdjustOption> createOptionList() {
        return uiConfig.getOptionList();
    }

    @Override
    protected Animator createShowAnimator(View view) {

        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(view, "translationY", listView.getHeight(), 0f)
        );
        animatorSet.addListener(new SetHardwareAnimatedViews(view));

        // Duration 0 when this panel is the single tool shown, so it appears without animation.
        animatorSet.setDuration(
                TOOL_ID.equals(getStateHandler().getStateModel(UiStateMenu.class).getSingleToolId()) ? 0 : 300);

        return animatorSet;
    }

    @Override
    protected Animator createExitAnimator(View view) {
        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(view, "translationY", 0f, listView.getHeight())
        );
        animatorSet.addListener(new SetHardwareAnimatedViews(view));

        animatorSet.setDuration(300);

        return animatorSet;
    }

    @Override
    protected void onDetached() {
        if (seekBar != null) {
            // Removes the listener so a slider on a detached view no longer writes settings.
            seekBar.setOnSeekBarChangeListener(null);
        }
    }

    @Override
    public void onItemClick(AdjustOption optionItem) {
        // Reset restores defaults and clears the selection; the mode then becomes RESET, or NONE
        // if it already was RESET, and either one hides the slider.
        if (optionItem.getId() == OPTION_RESET) {
            colorAdjustmentSettings.setDefaultValues();
            adjustmentListAdapter.setSelection(null);
        }

        // Tapping the selected option again closes it, e.g. mode 7 (brightness) plus a brightness
        // tap gives OPTION_NONE, clears the selection and hides the slider.
        boolean b = this.currentSeekMode == optionItem.getId();
        this.currentSeekMode = b ? OPTION_NONE : optionItem.getId();

        if (b) {
            adjustmentListAdapter.setSelection(null);
        }
        updateSeekBar();
    }


    protected void updateSeekBar() {
        float finalProgress = 0;
        boolean show = true;
        switch (currentSeekMode) {
            case OPTION_RESET:
            case OPTION_NONE:
                // Closing the slider records a local history step.
                saveLocalState();
                show = false;
                break;
            case OPTION_BRIGHTNESS:
                seekBar.setSnapValue(0f);
                finalProgress = colorAdjustmentSettings.getBrightness();
                break;
            case OPTION_CONTRAST:
                seekBar.setSnapValue(0f);
                finalProgress = colorAdjustmentSettings.getContrast();
                // Positive contrast is halved to fit the slider, e.g. 1.6 becomes 0.8; negatives
                // pass unchanged. onOnSeekBarValueChange applies the inverse.
                finalProgress = finalProgress > 0 ? finalProgress / 2f : finalProgress;
                break;
            case OPTION_SHARPNESS:
                seekBar.setSnapValue(0f);
                finalProgress = colorAdjustmentSettings.getSharpness();
                break;
            case OPTION_SATURATION:
                seekBar.setSnapValue(0f);
                finalProgress = colorAdjustmentSettings.getSaturation();
                break;
            case OPTION_GAMMA:
                seekBar.setSnapValue(0f);
                // Gamma is stored around 1: 1.5 becomes 0.5, and 0.75 becomes -0.25 and then -0.5,
                // so the lower half also fills the slider.
                finalProgress = colorAdjustmentSettings.getGamma() - 1f;
                finalProgress = finalProgress > 0 ? finalProgress : (finalProgress / 0.5f);
                break;
            case OPTION_TEMPERATURE:
                seekBar.setSnapValue(0f);
                finalProgress = colorAdjustmentSettings.getTemperature();
                break;
            case OPTION_CLARITY:
                seekBar.setSnapValue(0f);
                finalProgress = colorAdjustmentSettings.getClarity();
                break;

            case OPTION_SHADOW:
                seekBar.setSnapValue(0f);
                // Shadow is halved for the slider, e.g. 1 becomes 0.5, and doubled back on change.
                finalProgress = colorAdjustmentSettings.getShadow() / 2f;
                break;
            case OPTION_HIGHLIGHT:
                seekBar.setSnapValue(0f);
                finalProgress = colorAdjustmentSettings.getHighlight();
                break;
            case OPTION_WHITES:
                seekBar.setSnapValue(0f);
                finalProgress = colorAdjustmentSettings.getWhites();
                break;
            case OPTION_BLACKS:
                seekBar.setSnapValue(0f);
                finalProgress = colorAdjustmentSettings.getBlacks();
                break;
            case OPTION_EXPOSURE:
                seekBar.setSnapValue(0f);
                finalProgress = colorAdjustmentSettings.getExposure();
                break;
            default:
                // Any option id without a case here, such as undo or redo, throws.
                throw new RuntimeException("Unsupported SeekMode " + currentSeekMode);
        }
        // The thumb's percentage is read before the range is reset to 1024 steps in [-1, 1] and
        // then reapplied, so the thumb keeps its place; the value is then animated to
        // finalProgress.
        float percentageProgress = seekBar.getPercentageProgress();

        seekBar.setSteps(1024);
        seekBar.setMin(-1f);
        seekBar.setMax(1f);
        seekBar.setPercentageProgress(percentageProgress);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(seekBar, "value", seekBar.getValue(), finalProgress),
                ObjectAnimator.ofFloat(seekBar, "alpha", seekBar.getAlpha(), show ? 1 : 0),
                ObjectAnimator.ofFloat(seekBar, "translationY", seekBar.getTranslationY(), show ? 0 : seekBar.getHeight()),
                ObjectAnimator.ofFloat(quickOptionListView, "translationY", seekBar.getTranslationY(), show ? 0 : seekBar.getHeight())
        );


        if (show) {
            int[] loc = new int[2];
            seekBar.getLocationOnScreen(loc);
            // getLocationOnScreen includes translation, so subtracting it gives the slider's final
            // resting top, e.g. 1500 - 120 = 1380 while it is still sliding in.
            updateStageOverlapping((int) (loc[1] - seekBar.getTranslationY()));
        } else {
            updateStageOverlapping(-1);

        }

        animatorSet.addListener(new SetVisibilityAfterAnimation(seekBar));
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.setDuration(300);
        animatorSet.start();

    }

    @Override
    public void onOnSeekBarValueChange(SeekSlider seekBar, float value) {
        // No case matches NONE or RESET, so values arriving then are ignored.
        switch (currentSeekMode) {
            case OPTION_BRIGHTNESS:
                colorAdjustmentSettings.setBrightness(value);
                break;
            case OPTION_CONTRAST:
                value = value > 0 ? value * 2 : value;
                colorAdjustmentSettings.setContrast(value);
                break;
            case OPTION_SATURATION:
                colorAdjustmentSettings.setSaturation(value);
                break;
            case OPTION_GAMMA:
                // Inverse of the gamma mapping: -0.5 becomes -0.25, giving gamma 0.75.
                value = value > 0 ? value : (value / 2f);
                colorAdjustmentSettings.setGamma(value + 1);
                break;
            case OPTION_TEMPERATURE:
                colorAdjustmentSettings.setTemperature(value);
                break;
            case OPTION_SHARPNESS:
                colorAdjustmentSettings.setSharpness(value);
                break;
            case OPTION_CLARITY:
                colorAdjustmentSettings.setClarity(value);
                break;
            case OPTION_SHADOW:
                colorAdjustmentSettings.setShadow(value * 2);
                break;
            case OPTION_HIGHLIGHT:
                colorAdjustmentSettings.setHighlight(value);
                break;
            case OPTION_WHITES:
                colorAdjustmentSettings.setWhites(value);
                break;
            case OPTION_BLACKS:
                colorAdjustmentSettings.setBlacks(value);
                break;
            case OPTION_EXPOSURE:
                colorAdjustmentSettings.setExposure(value);
                break;
        }
    }

    @Override
    public void onOnSeekBarThumbLeaved(SeekSlider seekBar, float value) {
        // Releasing the thumb saves the change as one local history step.
        saveLocalState();
    }


    protected class QuickListClickListener implements DataSourceListAdapter.OnItemClickListener<OptionItem> {

        @Override
        public void onItemClick(OptionItem optionItem) {

            // Only undo and redo ids act; other quick items are ignored here.
            switch (optionItem.getId()) {
                case OPTION_UNDO:
                    undoLocalState();
                    break;
                case OPTION_REDO:
                    redoLocalState();
                    break;
            }
        }
    }

}
