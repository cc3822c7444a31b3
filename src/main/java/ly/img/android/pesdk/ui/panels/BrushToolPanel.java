/*
 * Drives the brush tool's bottom panel. Two option lists built from UiConfigBrush send clicks to
 * onItemClick, which either acts at once (undo, redo, color, bring to front, delete) or switches
 * the shared currentSeekMode between NONE, SIZE and HARDNESS. updateSeekBarValues reads that mode
 * to set the slider's range and animate the slider in or out. Slider changes are written back into
 * BrushSettings and shown in a preview popup, which a TimeOut fades out after a pause. History and
 * layer-order callbacks refresh the enabled state of toggle options. onAttached must run before
 * any click, slider or timer callback, since it creates the views, adapters and timer they use.
 */
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ly.img.android.pesdk.backend.model.state.BrushSettings;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.brush.R;
import ly.img.android.pesdk.ui.model.state.UiConfigBrush;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.item.BrushColorOption;
import ly.img.android.pesdk.ui.panels.item.BrushOption;
import ly.img.android.pesdk.ui.panels.item.OptionItem;
import ly.img.android.pesdk.ui.panels.item.ToggleOption;
import ly.img.android.pesdk.ui.utils.SetVisibilityAfterAnimation;
import ly.img.android.pesdk.ui.widgets.BrushToolPreviewView;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import ly.img.android.pesdk.ui.widgets.SeekSlider;
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews;
import ly.img.android.pesdk.utils.TimeOut;

public class BrushToolPanel extends AbstractToolPanel implements DataSourceListAdapter.OnItemClickListener<OptionItem>, SeekSlider.OnSeekBarChangeListener, TimeOut.Callback<BrushToolPanel.TIMER> {
    /**
     * Identifier of the Brush Tool.
     */
    public static final String TOOL_ID = "imgly_tool_brush";

    private static final int LAYOUT = R.layout.imgly_panel_tool_brush;

    private SeekSlider seekBar;
    private HorizontalListView listView;
    private View brushPopup;
    /**
     * Which brush property the slider currently edits; NONE means the slider is hidden. Nothing
     * resets it on detach, and onAttached relies on that to restore the slider.
     */
    private MODE currentSeekMode = MODE.NONE;
    private DataSourceListAdapter quickListAdapter;
    private DataSourceListAdapter listAdapter;
    private ArrayList<OptionItem> quickOptionList;
    private ArrayList<BrushOption> optionList;
    private RecyclerView quickOptionListView;
    private UiConfigBrush uiBrushConfig;
    private BrushSettings brushSettings;
    private EditorShowState editorShowState;
    private BrushToolPreviewView brushSettingsPreviewView;
    private LayerListSettings layerSettings;

    /**
     * Looks up the shared settings and state models once. A default color is written only when
     * BrushSettings has none, so a color chosen earlier is kept.
     */
    public BrushToolPanel(StateHandler stateHandler) {
        super(stateHandler);
        uiBrushConfig = stateHandler.getSettingsModel(UiConfigBrush.class);
        editorShowState = stateHandler.getStateModel(EditorShowState.class);
        layerSettings = getStateHandler().getSettingsModel(LayerListSettings.class);

        brushSettings = stateHandler.getSettingsModel(BrushSettings.class);
        if (!brushSettings.hasBrushColor()) {
            brushSettings.setBrushColor(uiBrushConfig.getDefaultBrushColor());
        }
    }

    @Override
    protected int getLayoutResource() {
        return LAYOUT;
    }

    @Override
    protected void onAttached(Context context, View rootView) {
        super.onAttached(context, rootView);
        // Brush edit mode stays on while the panel is attached; onBeforeDetach switches it off
        // again.
        brushSettings.setInEditMode(true);
        seekBar = rootView.findViewById(R.id.seekBar);
        listView = rootView.findViewById(ly.img.android.pesdk.ui.R.id.optionList);
        brushPopup = rootView.findViewById(R.id.brushPreviewPopup);
        quickOptionListView = rootView.findViewById(R.id.quickOptionList);
        brushSettingsPreviewView = rootView.findViewById(R.id.brushToolPreview);


        // Created on each attach; its callback is onTimeOut, which fades the brush preview popup
        // out.
        brushPopupTimeOut = new TimeOut<>(TIMER.BRUSH_PREVIEW_POPUP)
                .addCallback(this);

        if (brushPopup != null) {
            brushPopup.setVisibility(View.GONE);
        }

        if (seekBar != null) {
            seekBar.setAlpha(0);
            seekBar.setMin(0f);
            seekBar.setMax(100f);
            seekBar.setValue(100f);
            seekBar.setOnSeekBarChangeListener(this);
            // Posted so it runs after layout, when getHeight returns the real height. The slider
            // and the quick option list are then pushed down by that height and stay hidden until
            // updateSeekBarValues slides them back to 0.
            seekBar.post(() -> {
                seekBar.setAlpha(0);
                seekBar.setTranslationY(seekBar.getHeight());
                quickOptionListView.setTranslationY(seekBar.getHeight());
            });
        }

        quickOptionListView = rootView.findViewById(R.id.quickOptionList);
        if (quickOptionListView != null) {
            quickListAdapter = new DataSourceListAdapter();

            quickOptionList = createQuickOptionList();
            quickListAdapter.setData(quickOptionList);
            quickListAdapter.setOnItemClickListener(this);

            quickOptionListView.setAdapter(quickListAdapter);
        }

        if (listView != null) {
            optionList = createOptionList();
            listAdapter = new DataSourceListAdapter();
            listAdapter.setData(optionList);
            listAdapter.setOnItemClickListener(this);
            listView.setAdapter(listAdapter);
        }

        // Needs optionList and listAdapter from the block above, so it must come after it.
        updateColorItem();

        //noinspection ConstantConditions
        if (currentSeekMode != MODE.NONE) {
            updateSeekBarValues();
            for (BrushOption item : optionList) {
                if (item.getId() == currentSeekMode.id) {
                    listAdapter.setSelection(item);
                    break;
                }
            }
        }
    }

    @Override
    protected void onDetached() {

    }

    @Override
    protected int onBeforeDetach(View rootView, boolean isRoot) {
        // Leaves brush edit mode before the base detach logic runs.
        brushSettings.setInEditMode(false);
        return super.onBeforeDetach(rootView, isRoot);
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    /**
     * Clears the strokes of the current painting; onItemClick saves a history state right after.
     */
    protected void deleteLayerContent() {
        brushSettings.getPainting().clear();
    }

    /**
     * Ids compared with OptionItem.getId() in onItemClick and the refresh methods; MODE reuses
     * OPTION_NONE, OPTION_SIZE and OPTION_HARDNESS.
     */
    public static final int OPTION_NONE = 0;
    public static final int OPTION_SIZE = 1;
    public static final int OPTION_REDO = 2;
    public static final int OPTION_UNDO = 3;
    public static final int OPTION_COLOR = 4;
    public static final int OPTION_HARDNESS = 5;
    public static final int OPTION_BRING_TO_FRONT = 6;
    public static final int OPTION_DELETE = 7;

    /**
     * Bring to front is disabled while the selected layer is already on top. Every toggle option
     * is invalidated, not just that one, so the adapter redraws them all.
     */
    protected void onLayerOrderChange() {
        if (quickOptionList != null) {
            for (OptionItem option : quickOptionList) {
                if (option instanceof ToggleOption) {
                    ToggleOption toggleOption = ((ToggleOption) option);
                    if (toggleOption.getId() == OPTION_BRING_TO_FRONT) {
                        toggleOption.setEnabled(!layerSettings.isLayerAtTop(layerSettings.getSelected()));
                    }
                    quickListAdapter.invalidateItem(toggleOption);
                }
            }
        }
    }

    /**
     * Redo is enabled when at least one redo state exists, and undo when at least one undo state
     * exists. Any other toggle keeps its state but is still redrawn.
     */
    protected void onHistoryButtonStateChanged(HistoryState event) {
        if (quickOptionList != null) {
            for (OptionItem option : quickOptionList) {
                if (option instanceof ToggleOption) {
                    ToggleOption toggleOption = ((ToggleOption) option);

                    if (toggleOption.getId() == OPTION_REDO || toggleOption.getId() == OPTION_UNDO) {
                        toggleOption.setEnabled((toggleOption.getId() == OPTION_REDO && event.hasRedoState(1)) ||
                                                (toggleOption.getId() == OPTION_UNDO && event.hasUndoState(1)));
                    }
                    quickListAdapter.invalidateItem(toggleOption);
                }
            }
        }
    }

    /**
     * Saves a history entry only while this panel or the brush color panel is the current panel,
     * so touch ends in other tools are ignored.
     */
    void saveHistoryOnTouchEnd(UiStateMenu eventData) {
        if (eventData.getCurrentPanelData().panelClass == this.getClass()
                || eventData.getCurrentPanelData().panelClass == ColorOptionBrushToolPanel.class) {
            saveLocalState();
        }
    }

    @Override
    protected Class<? extends Settings>[] getHistorySettings() {
        return new Class[]{
                BrushSettings.class
        };
    }

    protected ArrayList<OptionItem> createQuickOptionList() {
        return uiBrushConfig.getQuickOptionList();
    }

    protected ArrayList<BrushOption> createOptionList() {
        return uiBrushConfig.getOptionList();
    }

    /**
     * Copies the current brush color into the color option so its swatch matches BrushSettings.
     */
    protected void updateColorItem() {
        for (BrushOption item : optionList) {
            if (item.getId() == OPTION_COLOR && item instanceof BrushColorOption) {
                int color = brushSettings.getBrushColor();
                ((BrushColorOption) item).setColor(color);
                listAdapter.invalidateItem(item);
            }
        }
    }

    @Override
    protected Animator createShowAnimator(View rootView) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(rootView, "alpha", 0, 1),
                ObjectAnimator.ofFloat(rootView, "translationY", listView.getHeight(), 0)
        );
        animatorSet.addListener(new SetHardwareAnimatedViews(rootView));
        if (TOOL_ID.equals(getStateHandler().getStateModel(UiStateMenu.class).getSingleToolId())) {
            animatorSet.setDuration(0);
        } else {
            animatorSet.setDuration(300);
        }
        return animatorSet;
    }

    @Override
    protected Animator createExitAnimator(View rootView) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(rootView, "alpha", 1, 0),
                ObjectAnimator.ofFloat(rootView, "translationY", 0, listView.getHeight())
        );
        animatorSet.addListener(new SetHardwareAnimatedViews(rootView));
        animatorSet.setDuration(300);
        return animatorSet;
    }

    /**
     * Scales the relative brush size to its on-screen size. For example, a 1000x800 image rect at
     * scale 0.5 gives a smallest side of 400. The preview's relative context turns that into the
     * ratio that multiplies getBrushSize.
     */
    protected void updateBrushPreview() {
        Rect imageRect = editorShowState.getImageRect();
        float imageSmallestSide = Math.min(imageRect.width(), imageRect.height()) * editorShowState.getScale();
        double ratio = brushSettingsPreviewView.getRelativeContext().toRelativeSize(imageSmallestSide);
        float realSize = (float) (brushSettings.getBrushSize() * ratio);
        brushSettingsPreviewView.setSize(realSize);
        brushSettingsPreviewView.setHardness(brushSettings.getBrushHardness());
        brushSettingsPreviewView.update();

        // Only a hidden popup is faded in; while it is already showing, just the preview content
        // changes.
        if (brushPopup.getVisibility() == View.GONE) {
            brushPopup.setVisibility(View.VISIBLE);
            brushPopup.setAlpha(0f);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(brushPopup, "alpha", 0, 1)
            );
            animatorSet.addListener(new SetHardwareAnimatedViews(brushPopup));
            animatorSet.setDuration(300);
            animatorSet.start();
        }
        // Each call sets the 1000 ms timeout again, after which onTimeOut hides the popup.
        brushPopupTimeOut.setTimeOut(1000);
    }

    /**
     * Keys for TimeOut callbacks; the preview popup timer is the only one.
     */
    enum TIMER {
        BRUSH_PREVIEW_POPUP
    }

    private TimeOut<TIMER> brushPopupTimeOut;

    @Override
    public void onItemClick(OptionItem btn) {
        switch (btn.getId()) {
            case OPTION_SIZE:
                if (currentSeekMode == MODE.SIZE) {
                    closeSeekBarSlider();
                    return;
                } else {
                    currentSeekMode = MODE.SIZE;
                }
                break;
            case OPTION_REDO:
                redoLocalState();
                break;
            case OPTION_UNDO:
                undoLocalState();
                break;
            case OPTION_COLOR:
                selectColor();
                currentSeekMode = MODE.NONE;
                break;
            case OPTION_HARDNESS:
                if (currentSeekMode == MODE.HARDNESS) {
                    closeSeekBarSlider();
                    return;
                } else {
                    currentSeekMode = MODE.HARDNESS;
                }
                break;
            case OPTION_BRING_TO_FRONT:
                // Hides the slider first; the updateSeekBarValues call after the switch then runs
                // again with NONE.
                closeSeekBarSlider();
                bringLayerToFront();
                saveLocalState();
                break;
            case OPTION_DELETE:
                deleteLayerContent();
                saveLocalState();
                break;
        }

        updateSeekBarValues();
    }

    protected void selectColor() {
        getStateHandler().getStateModel(UiStateMenu.class).openSubTool("imgly_tool_brush_color");
    }

    protected void closeSeekBarSlider() {
        // Clears the list's highlighted option together with the mode.
        listAdapter.setSelection(null);
        currentSeekMode = MODE.NONE;
        updateSeekBarValues();
    }

    protected void bringLayerToFront() {
        brushSettings.bringToFront();
    }

    /**
     * Chooses the range, step count and target value for the current mode, then animates the
     * slider in or out over 300 ms. For SIZE the lower bound is at least one image pixel: a
     * 1000x800 rect gives 1/800 = 0.00125, so a smaller configured minimum is raised to that.
     * HARDNESS is held at 0.01 or more.
     */
    protected void updateSeekBarValues() {
        int steps = 0;
        float seekMin = 0f;
        float seekMax = 1f;
        float realValue = 0f;
        boolean hide;

        switch (currentSeekMode) {
            case SIZE:
                hide = false;
                steps = 120;
                EditorShowState editorShowState = getStateHandler().getStateModel(EditorShowState.class);
                Rect imageRect = editorShowState.getImageRect();
                float min1Pixel = 1 / (float) Math.min(imageRect.width(), imageRect.height());
                seekMin = Math.max(uiBrushConfig.getMinimumSize(), min1Pixel);
                seekMax = uiBrushConfig.getMaximumSize();
                realValue = brushSettings.getBrushSize();
                break;
            case HARDNESS:
                hide = false;
                steps = 255;
                seekMin = Math.max(uiBrushConfig.getMinimumHardness(), .01f);
                seekMax = uiBrushConfig.getMaximumHardness();
                realValue = brushSettings.getBrushHardness();
                break;
            default: // NONE
                hide = true;
                steps = 200;
                break;
        }

        AnimatorSet animatorSet = new AnimatorSet();

        if (!hide) {
            // The percentage is read before the range changes and set back afterwards, so the
            // thumb keeps its relative position; the value animator then moves it to realValue.
            float percent = seekBar.getPercentageProgress();

            seekBar.setSteps(steps);
            seekBar.setMin(seekMin);
            seekBar.setMax(seekMax);

            seekBar.setPercentageProgress(percent);

            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(seekBar, "value", seekBar.getValue(), realValue),
                    ObjectAnimator.ofFloat(seekBar, "alpha", seekBar.getAlpha(), 1f),
                    ObjectAnimator.ofFloat(seekBar, "translationY", seekBar.getTranslationY(), 0),
                    ObjectAnimator.ofFloat(quickOptionListView, "translationY", seekBar.getTranslationY(), 0)
            );

            // Subtracting the current translation gives the slider's resting top on screen, where
            // it ends after the slide-in; hiding passes -1 instead.
            int[] pos2d = new int[2];
            seekBar.getLocationOnScreen(pos2d);
            int y = (int) (pos2d[1] - seekBar.getTranslationY());
            updateStageOverlapping(y);
        } else {
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(seekBar, "alpha", seekBar.getAlpha(), 0f),
                    ObjectAnimator.ofFloat(seekBar, "translationY", seekBar.getTranslationY(), seekBar.getHeight()),
                    ObjectAnimator.ofFloat(quickOptionListView, "translationY", seekBar.getTranslationY(), seekBar.getHeight())
            );
            updateStageOverlapping(-1);
        }

        animatorSet.addListener(new SetVisibilityAfterAnimation(seekBar));
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.setDuration(300);
        animatorSet.start();
    }

    @Override
    public void onTimeOut(TIMER key) {
        hideBrushPreview();
    }

    protected void hideBrushPreview() {
        // Fades from the current alpha, so a popup that is still fading in turns around smoothly.
        // Visibility becomes GONE only at the end, which lets updateBrushPreview detect the hidden
        // state and fade the popup in again.
        if (brushPopup.getVisibility() == View.VISIBLE) {

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(brushPopup, "alpha", brushPopup.getAlpha(), 0f)
            );
            animatorSet.addListener(new SetHardwareAnimatedViews(brushPopup));
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    brushPopup.setVisibility(View.GONE);
                }
            });
            animatorSet.setDuration(300);
            animatorSet.start();
        }
    }

    /**
     * Ties each slider mode to its option id, which onAttached uses to reselect the option.
     */
    private enum MODE {
        NONE(OPTION_NONE),
        SIZE(OPTION_SIZE),
        HARDNESS(OPTION_HARDNESS);

        final int id;

        MODE(int id) {
            this.id = id;
        }
    }

    @Override
    public void onOnSeekBarValueChange(SeekSlider seekSlider, float value) {
        switch (currentSeekMode) {
            case NONE:
                break;
            case SIZE:
                brushSettings.setBrushSize(value);
                updateBrushPreview();
                break;
            case HARDNESS:
                brushSettings.setBrushHardness(value);
                updateBrushPreview();
                break;
        }
    }

    @Override
    public void onOnSeekBarThumbLeaved(SeekSlider seekSlider, float value) {

    }
}
