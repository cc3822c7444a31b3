/*
 * Drives the frame adjustment panel. On attach it marks the frame settings as being edited, builds
 * a main option list and a quick-option list from the frame UI config, and registers itself as the
 * click listener for both. Clicks either act on the settings directly (bring to front, undo, redo,
 * open the frame picker) or toggle a slider mode. updateSeekBarView then animates the slider in or
 * out and loads the current width or opacity, and slider moves write straight back into
 * FrameSettings. seekBarMode survives detaching, so a later attach can show the slider again, and
 * onBeforeDetach ends edit mode.
 */
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import ly.img.android.pesdk.backend.model.state.FrameSettings;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.frame.R;
import ly.img.android.pesdk.ui.model.constants.FrameOptionsSeekBarMode;
import ly.img.android.pesdk.ui.model.state.UiConfigFrame;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.item.OptionItem;
import ly.img.android.pesdk.ui.panels.item.ToggleOption;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import ly.img.android.pesdk.ui.widgets.SeekSlider;
import ly.img.android.pesdk.utils.DataSourceArrayList;
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews;

public class FrameOptionToolPanel extends AbstractToolPanel implements DataSourceListAdapter.OnItemClickListener<OptionItem>, SeekSlider.OnSeekBarChangeListener {
    public static final String TOOL_ID = "imgly_tool_frame";
    private static final int LAYOUT = R.layout.imgly_panel_tool_frame_options;
    private static final int SCALE_VALUE_STEPS = 100;

    /**
     * Id of the bring-to-front quick option; the other ids are matched as bare numbers in
     * onItemClick (1 redo, 2 undo, 3 width, 4 opacity, 5 replace).
     */
    public static final int OPTION_TO_FRONT = 0;

    private DataSourceListAdapter listAdapter;
    private DataSourceListAdapter quickListAdapter;
    private HorizontalListView optionsListView;
    private HorizontalListView quickOptionListView;
    private ArrayList<OptionItem> quickOptionList;
    private ArrayList<OptionItem> optionsList;
    private SeekSlider seekBar;
    /**
     * Current purpose of the slider, where NONE means hidden; onAttached reads it to restore a
     * mode chosen before the views were rebuilt.
     */
    private FrameOptionsSeekBarMode seekBarMode = FrameOptionsSeekBarMode.NONE;
    private UiConfigFrame uiConfig;

    /**
     * Kept so a new mode switch can cancel the running slide or fade before starting its own.
     */
    private AnimatorSet currentSeekBarAnimation = null;
    private FrameSettings frameSettings;
    private LayerListSettings layerSettings;

    /**
     * Config and settings models are resolved here rather than in onAttached because refresh can
     * call createOptionList before any view exists.
     */
    public FrameOptionToolPanel(StateHandler stateHandler) {
        super(stateHandler);
        uiConfig = stateHandler.getStateModel(UiConfigFrame.class);
        frameSettings = getStateHandler().getSettingsModel(FrameSettings.class);
        layerSettings = getStateHandler().getSettingsModel(LayerListSettings.class);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onAttached(Context context, View viewToAttach) {
        super.onAttached(context, viewToAttach);

        seekBar = viewToAttach.findViewById(R.id.seekBar);
        optionsListView = viewToAttach.findViewById(ly.img.android.pesdk.ui.R.id.optionList);
        quickOptionListView = viewToAttach.findViewById(R.id.quickOptionList);

        // Paired with setInEditMode(false) in onBeforeDetach; adding an exit path that skips that
        // call would leave the frame in edit mode.
        frameSettings.setInEditMode(true);

        // With the none frame there is nothing to adjust, so the frame replacement panel is opened
        // on top of this one.
        if ("imgly_frame_none".equals(frameSettings.getFrameConfig().getId())) {
            getStateHandler().getStateModel(UiStateMenu.class).openSubTool(FrameToolPanel.TOOL_ID);
        }


        // The slider starts transparent and shifted down by its own height, and the quick options
        // get the same offset, so updateSeekBarView can slide both up together.
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(this);
            seekBar.setAbsoluteMinMaxValue(-1, 1);
            seekBar.setSteps(SCALE_VALUE_STEPS);
            seekBar.setAlpha(0);
            seekBar.setTranslationY(seekBar.getHeight());
            quickOptionListView.setTranslationY(seekBar.getHeight());
        }

        listAdapter = new DataSourceListAdapter();
        optionsList = createOptionList();
        listAdapter.setData(optionsList);
        listAdapter.setOnItemClickListener(this);
        optionsListView.setAdapter(listAdapter);

        quickListAdapter = new DataSourceListAdapter();
        quickOptionList = createQuickOptionList();
        quickListAdapter.setData(quickOptionList);
        quickListAdapter.setOnItemClickListener(this);
        quickOptionListView.setAdapter(quickListAdapter);

        // Restores a mode kept from an earlier attach: it shows the slider and highlights the
        // option whose id equals the mode's id.
        if (seekBarMode != FrameOptionsSeekBarMode.NONE) {
            updateSeekBarView();
            for (OptionItem option : optionsList) {
                if (option.getId() == seekBarMode.id) {
                    listAdapter.setSelection(option);
                    break;
                }

            }
        }
    }


    /**
     * Enables redo (id 1) only when a redo step exists at history level 1 and undo (id 2) only
     * when an undo step exists; the null check covers calls made before onAttached has built the
     * list.
     */
    protected void onHistoryChanged(HistoryState currentState) {
        if (quickOptionList != null) {
            for (OptionItem item : quickOptionList) {
                if (item instanceof ToggleOption) {
                    ToggleOption toggleItem = (ToggleOption) item;
                    // option 1 is redo, option 2 is undo
                    if (toggleItem.getId() == 1 ||
                            toggleItem.getId() == 2) {
                        toggleItem.setEnabled(
                                ((toggleItem.getId() == 1) && currentState.hasRedoState(1)) ||
                                        ((toggleItem.getId() == 2) && currentState.hasUndoState(1)));
                    }
                    // Every toggle item is invalidated, not only undo and redo, so the adapter
                    // redraws all of them.
                    quickListAdapter.invalidateItem(toggleItem);
                }
            }
        }
    }

    /**
     * Disables bring-to-front while the selected layer is already at the top, since the action
     * would change nothing.
     */
    protected void onLayerOrderChange() {
        if (quickOptionList != null) {
            for (OptionItem item : quickOptionList) {
                if (item instanceof ToggleOption) {
                    ToggleOption toggleItem = (ToggleOption) item;
                    if (toggleItem.getId() == OPTION_TO_FRONT) {
                        toggleItem.setEnabled(!layerSettings.isLayerAtTop(layerSettings.getSelected()));
                    }
                    quickListAdapter.invalidateItem(toggleItem);
                }
            }
        }
    }

    /**
     * Hook for subclasses; the default returns the configured list as it is.
     */
    protected ArrayList<OptionItem> createQuickOptionList() {
        return uiConfig.getQuickOptionsList();
    }


    @Override
    protected int getLayoutResource() {
        return LAYOUT;
    }

    @Override
    protected Animator createShowAnimator(View viewToAnimate) {
        final AnimatorSet animation = new AnimatorSet();

        animation.playTogether(
                ObjectAnimator.ofFloat(optionsListView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(quickOptionListView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(optionsListView, "translationY", optionsListView.getHeight(), 0)
        );

        animation.addListener(new SetHardwareAnimatedViews(optionsListView, quickOptionListView));
        animation.setDuration(300);
        return animation;
    }

    @Override
    protected Animator createExitAnimator(View viewToAnimate) {
        final AnimatorSet animation = new AnimatorSet();

        animation.playTogether(
                ObjectAnimator.ofFloat(viewToAnimate, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(viewToAnimate, "translationY", 0, optionsListView.getHeight())
        );

        animation.addListener(new SetHardwareAnimatedViews(viewToAnimate));
        animation.setDuration(300);
        return animation;
    }

    @Override
    protected int onBeforeDetach(View viewToDetach, boolean animated) {
        frameSettings.setInEditMode(false);
        return super.onBeforeDetach(viewToDetach, animated);
    }


    /**
     * Rebuilds the options so the width entry appears or disappears to match the current frame;
     * before attach there is no adapter yet.
     */
    @Override
    public void refresh() {
        super.refresh();
        optionsList = createOptionList();
        if (listAdapter != null) listAdapter.setData(optionsList);
    }

    /**
     * Works on a new DataSourceArrayList built from the configured options, so removing the width
     * option leaves the config list as it was.
     */
    protected ArrayList<OptionItem> createOptionList() {
        ArrayList<OptionItem> optionList = new DataSourceArrayList<OptionItem>(uiConfig.getOptionList());

        // frames with a fixed relative scale don't offer the scale option (id 3)
        if (frameSettings.getFrameConfig().hasFixedRelativeScale()) {
            for (OptionItem item : optionList) {
                if (item.getId() == 3) {
                    // The loop breaks right after removing, because continuing to iterate the
                    // modified list would throw ConcurrentModificationException.
                    optionList.remove(item);
                    break;
                }
            }
        }
        return optionList;
    }

    @Override
    public void onItemClick(OptionItem item) {
        switch (item.getId()) {
            case OPTION_TO_FRONT:
                frameSettings.bringToFront();
                break;
            case 2:
                undoLocalState();
                break;
            case 1:
                redoLocalState();
                break;
            case 4:
                setSeekBarMode(FrameOptionsSeekBarMode.OPACITY);
                // Opacity has no snap point.
                seekBar.setSnapValue(null);
                break;
            case 3:
                setSeekBarMode(FrameOptionsSeekBarMode.WIDTH);
                final float fixedRelativeScale = frameSettings.getFrameConfig().getFixedRelativeScale();
                // A positive fixed scale becomes the snap point, for example 0.2 pulls the thumb
                // to 0.2; zero or less clears snapping.
                seekBar.setSnapValue(fixedRelativeScale > 0 ? fixedRelativeScale : null);
                break;
            case 5:
                replaceCurrentFrame();
                // setSeekBarMode only toggles, so passing NONE hides the slider whatever mode was
                // active.
                setSeekBarMode(FrameOptionsSeekBarMode.NONE);
                break;

        }
    }

    public void replaceCurrentFrame() {
        getStateHandler().getStateModel(UiStateMenu.class).openSubTool(FrameToolPanel.TOOL_ID);
    }

    /**
     * Choosing the active mode again turns it off: tapping opacity twice goes OPACITY and then
     * back to NONE.
     */
    private void setSeekBarMode(FrameOptionsSeekBarMode mode) {
        if (seekBarMode == mode) seekBarMode = FrameOptionsSeekBarMode.NONE;
        else seekBarMode = mode;

        updateSeekBarView();
    }

    /**
     * Reads the value for the mode (0 for NONE) and cancels any running slider animation, so two
     * quick taps never leave two animators fighting over the same properties.
     */
    protected void updateSeekBarView() {
        if (seekBar == null) return;
        float newValue;
        switch (seekBarMode) {
            case WIDTH:
                newValue = getWidth();
                break;
            case OPACITY:
                newValue = getOpacity();
                break;
            case NONE:
                newValue = 0;
                break;
            default:
                throw new RuntimeException("Unhandled SeekBar mode");
        }

        final boolean selected = seekBarMode != (FrameOptionsSeekBarMode.NONE);

        if (currentSeekBarAnimation != null) {
            currentSeekBarAnimation.cancel();
            currentSeekBarAnimation = null;
        }

        final float setElementValue = newValue;
        final AnimatorSet assetLabelAnimation = new AnimatorSet();
        // When the slider is already visible (alpha above 0.01) and its range or value is more
        // than 0.1 away from the target, the range and value are animated too, for example when
        // switching from width to opacity.
        if (selected && seekBar.getAlpha() > 0.01f && (Math.abs(seekBar.getValue() - newValue) > 0.1f || Math.abs(seekBar.getMin() - seekBarMode.min) > 0.1f || Math.abs(seekBar.getMax() - seekBarMode.max) > 0.1f)) {
            assetLabelAnimation.playTogether(
                    ObjectAnimator.ofFloat(seekBar, "min", seekBar.getMin(), seekBarMode.min),
                    ObjectAnimator.ofFloat(seekBar, "max", seekBar.getMax(), seekBarMode.max),
                    ObjectAnimator.ofFloat(seekBar, "value", seekBar.getValue(), newValue),
                    ObjectAnimator.ofFloat(seekBar, "alpha", seekBar.getAlpha(), !selected ? 0 : 1),
                    ObjectAnimator.ofFloat(seekBar, "translationY", seekBar.getTranslationY(), selected ? 0 : seekBar.getHeight()),
                    ObjectAnimator.ofFloat(quickOptionListView, "translationY", seekBar.getTranslationY(), !selected ? seekBar.getHeight() : 0)
            );
        } else {
            // If the slider is hidden or already at the target, values are set at once; NONE keeps
            // the old range so the slider fades out without a jump.
            if (seekBarMode != FrameOptionsSeekBarMode.NONE) {
                seekBar.setMin(seekBarMode.min);
                seekBar.setMax(seekBarMode.max);
                seekBar.setValue(newValue);
            }
            assetLabelAnimation.playTogether(
                    ObjectAnimator.ofFloat(seekBar, "alpha", seekBar.getAlpha(), !selected ? 0 : 1),
                    ObjectAnimator.ofFloat(seekBar, "translationY", seekBar.getTranslationY(), selected ? 0 : seekBar.getHeight()),
                    ObjectAnimator.ofFloat(quickOptionListView, "translationY", seekBar.getTranslationY(), !selected ? seekBar.getHeight() : 0)
            );
        }

        // A listener is created for each animation; its isCanceled flag stops a superseded
        // animation from changing visibility or value after a newer one has taken over.
        assetLabelAnimation.addListener(new Animator.AnimatorListener() {
            boolean isCanceled = false;

            @Override
            public void onAnimationStart(Animator animation) {
                seekBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!isCanceled) {
                    // Once faded to alpha 0 the slider becomes INVISIBLE, and the final value is
                    // set again so it matches even if the value animator stopped slightly short.
                    seekBar.setVisibility(seekBar.getAlpha() == 0 ? View.INVISIBLE : View.VISIBLE);
                    seekBar.setValue(setElementValue);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isCanceled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        assetLabelAnimation.setDuration(300);
        currentSeekBarAnimation = assetLabelAnimation;
        currentSeekBarAnimation.start();
        // Reports the slider's top position on screen without its translation, for example y 1500
        // with translation 120 gives 1380; -1 clears the overlap when hidden.
        if (selected) {
            int[] location = new int[2];
            seekBar.getLocationOnScreen(location);
            updateStageOverlapping((int) (location[1] - seekBar.getTranslationY()));
        } else {
            updateStageOverlapping(-1);
        }
    }

    /**
     * Writes every slider move straight to the settings; in NONE mode moves are ignored.
     */
    @Override
    public void onOnSeekBarValueChange(SeekSlider seekSlider, float value) {
        switch (seekBarMode) {
            case WIDTH:
                setWidth(value);
                break;
            case OPACITY:
                setOpacity(value);
                break;
        }
    }

    @Override
    public void onOnSeekBarThumbLeaved(SeekSlider seekSlider, float value) {
        saveLocalState();
    }

    public void setWidth(float width) {
        if (frameSettings != null) frameSettings.setFrameScale(width);
    }

    public void setOpacity(float opacity) {
        if (frameSettings != null) frameSettings.setFrameOpacity(opacity);
    }

    /**
     * Returns POSITIVE_INFINITY when no settings model is present.
     */
    public float getWidth() {
        if (frameSettings != null) return frameSettings.getFrameScale();
        return Float.POSITIVE_INFINITY;
    }

    public float getOpacity() {
        if (frameSettings != null) return frameSettings.getFrameOpacity();
        return Float.POSITIVE_INFINITY;
    }

    /**
     * Frame and layer settings form this panel's history at level 1, the same level
     * onHistoryChanged checks for undo and redo steps.
     */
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

    /**
     * The quick options show only while this panel is the current tool; INVISIBLE keeps their
     * space in the layout.
     */
    public void changeQuickOptionVisibility(UiStateMenu stateModel) {
        if (quickOptionListView != null) {
            quickOptionListView.setVisibility(stateModel.getCurrentTool() == this ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
