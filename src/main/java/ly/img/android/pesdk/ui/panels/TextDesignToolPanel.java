/*
 * Runs a full-screen text entry panel that creates or edits a text design layer. On attach it
 * takes text and color from the selected text design layer, or else the last used color, then
 * fills the input field and the color list. It registers itself as a global layout listener, so
 * each layout pass lifts the action bar and color list above the visible frame's bottom, places
 * the content view and recomputes how many text lines fit. The show animation opens the keyboard
 * when it finishes. On detach the keyboard is hidden and the chosen color is stored; unless
 * disposing, the trimmed text updates, creates or removes the layer.
 */
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ly.img.android.PESDK;
import ly.img.android.pesdk.backend.model.chunk.RectRecycler;
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.text.TextInBoundsDrawer;
import ly.img.android.pesdk.backend.text_design.layout.TextDesign;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigTextDesign;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.model.state.UiStateTextDesign;
import ly.img.android.pesdk.ui.panels.item.ColorItem;
import ly.img.android.pesdk.ui.text_design.R;
import ly.img.android.pesdk.ui.utils.ViewUtils;
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews;
import ly.img.android.pesdk.utils.VectorUtils;

/**
 * Panel to show the Control of TextLayers
 */
public class TextDesignToolPanel extends AbstractToolPanel implements ViewTreeObserver.OnGlobalLayoutListener,
    TextView.OnEditorActionListener {
  private static final int LAYOUT = R.layout.imgly_panel_tool_text_design;
  /**
   * Built in onAttached from the input field's typeface and size; onGlobalLayout divides by its
   * line height to find how many lines fit.
   */
  private TextInBoundsDrawer textMeasure;

  /**
   * Id to select this panel programmatically
   */
  public static final String TOOL_ID = "imgly_tool_text_design";

  /**
   * Action bar view
   */
  private View actionBar = null;

  /**
   * view that contain the text editor and color select view
   */
  private View contentView = null;

  /**
   * Text input view
   */
  private EditText editText;

  /**
   * overlay blur view
   */
  private View blurView;

  /**
   * View with text color list
   */
  private RecyclerView colorList;

  /**
   * The rootView from panel
   */
  private View panelView;

  /**
   * The UI-Config to create this panel
   */
  private UiConfigTextDesign uiConfig;
  /**
   * The selected layer seeds the panel; on detach this list receives, reselects or drops the text
   * design layer.
   */
  private LayerListSettings layerSettings;

  /**
   * State the selected color
   */
  private int selectedColor = 0;

  /**
   * State the layer if selected
   */
  private TextDesignLayerSettings currentDesignSettings;

  /**
   * State the current text
   */
  private String currentText = "";

  /**
   * The List adapter to the color RecyclerView
   */
  private DataSourceListAdapter colorAdapter;

  /**
   * Create the ToolPanel and get needed modules from the state
   *
   * @param stateHandler the stateHandler which holds the state models and settings
   */
  public TextDesignToolPanel(StateHandler stateHandler) {
    super(stateHandler);
    uiConfig = stateHandler.getStateModel(UiConfigTextDesign.class);
    layerSettings = stateHandler.getSettingsModel(LayerListSettings.class);
  }

  @Override
  protected int getLayoutResource() {
    return LAYOUT;
  }

  @Override
  protected void onAttached(Context context, View panelView) {
    super.onAttached(context, panelView);
    this.panelView = panelView;
    actionBar = panelView.getRootView().findViewById(ly.img.android.pesdk.ui.R.id.imglyActionBar);
    editText = panelView.findViewById(R.id.textInputField);
    blurView = panelView.findViewById(R.id.rootView);
    colorList = panelView.findViewById(R.id.rv_text_colors);
    contentView = panelView.findViewById(R.id.contentView);

    editText.setSingleLine(false);
    // Five lines to start with; onGlobalLayout later sets both min and max lines to the count that
    // fits in the visible frame.
    editText.setLines(5);
    // Replaces any filters already on the field, so only the emoji filter from TextInBoundsDrawer
    // applies.
    InputFilter[] filters = new InputFilter[]{
        TextInBoundsDrawer.getEditTextFilterEmoji(),
    };
    editText.setFilters(filters);

    // A selected text design layer is edited in place and supplies color and text; any other
    // selection, or none, leaves currentDesignSettings as it was and uses the last used text
    // color.
    AbsLayerSettings currentLayer = layerSettings.getSelected();
    String possibleText = "";
    if (currentLayer instanceof TextDesignLayerSettings) {
      currentDesignSettings = (TextDesignLayerSettings) currentLayer;
      selectedColor = currentDesignSettings.getColor();
      possibleText = currentDesignSettings.getText();
    } else {
      selectedColor = getStateHandler().getStateModel(UiStateTextDesign.class).getLatestUsedTextColor();
    }
    // Text kept from an earlier detach wins over the layer's text, e.g. currentText "Hi" and layer
    // text "Hello" show "Hi"; an empty currentText falls back to the layer text.
    String initialText = !currentText.isEmpty() ? currentText : possibleText;


    editText.setText(initialText);
    // Puts the cursor after the last character.
    editText.setSelection(editText.getText().length());

    // onGlobalLayout reads textMeasure, which is assigned on the next line, before the first
    // layout pass reaches the listener.
    checkKeyboardHeight(true);
    textMeasure = new TextInBoundsDrawer();
    // The measuring paint copies the field's typeface and size so its line height matches the
    // field's rendered lines.
    TextPaint textPaint = textMeasure.getPaint();
    textPaint.setTypeface(editText.getTypeface());
    textPaint.setTextSize(editText.getTextSize());


    colorAdapter = new DataSourceListAdapter();
    colorAdapter.setData(uiConfig.getTextColorList());
    // Selects and scrolls to the first item whose color equals selectedColor exactly; if none
    // matches, no item is selected.
    for (ColorItem colorItem : uiConfig.getTextColorList()) {
      if (colorItem.getData().getColor() == selectedColor) {
        colorAdapter.setSelection(colorItem);
        colorList.scrollToPosition(colorAdapter.getPosition(colorItem));
        break;
      }
    }
    colorList.setAdapter(colorAdapter);

    // A tap only updates selectedColor; the color reaches the layer and UiStateTextDesign in
    // onBeforeDetach.
    colorAdapter.setOnItemClickListener((DataSourceListAdapter.OnItemClickListener<ColorItem>) item -> selectedColor = item.getData().getColor());
  }

  @Override
  protected Animator createShowAnimator(View rootView) {
    // Fades blurView in while sliding it up from its own height to zero over 300 ms.
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(
        ObjectAnimator.ofFloat(blurView, "alpha", 0f, 1f),
        ObjectAnimator.ofFloat(blurView, "translationY", blurView.getHeight(), 0f)
    );
    animatorSet.addListener(new SetHardwareAnimatedViews(blurView));
    animatorSet.setDuration(300);
    animatorSet.addListener(new Animator.AnimatorListener() {
      // Set by onAnimationCancel, which Android calls before onAnimationEnd, so a canceled show
      // hides the keyboard instead of showing it.
      boolean isCanceled = false;

      @Override
      public void onAnimationStart(Animator animation) {

      }

      @Override
      public void onAnimationEnd(Animator animation) {
        switchKeyboardVisibility(!isCanceled);
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        isCanceled = true;
      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    });

    return animatorSet;
  }

  @Override
  protected Animator createExitAnimator(View rootView) {
    // Fades the whole root out while moving it down by its own height over 300 ms.
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(
        ObjectAnimator.ofFloat(rootView, "alpha", 1f, 0f),
        ObjectAnimator.ofFloat(rootView, "translationY", 0f, rootView.getHeight())
    );
    animatorSet.addListener(new SetHardwareAnimatedViews(rootView));
    animatorSet.setDuration(300);

    return animatorSet;
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Any editor action, whatever its actionId, steps the menu backwards; returning true marks the
    // action as consumed.
    getStateHandler().getStateModel(UiStateMenu.class).goBackwards(false);
    return true;
  }

  /**
   * Adds / Removes the global keyboard height checker
   *
   * @param add true if a listener should added else false
   */
  public void checkKeyboardHeight(boolean add) {
    // Nothing happens before onAttached sets panelView. Removing first keeps the listener from
    // being added twice; with add false, editText and the action bar are also moved back to zero
    // translation.
    if (panelView != null) {
      panelView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      if (add) {
        panelView.getViewTreeObserver().addOnGlobalLayoutListener(this);
      } else {
        editText.setTranslationY(0);
        if (actionBar != null) {
          actionBar.setTranslationY(0);
        }
      }
    }
  }

  @Override
  public void onGlobalLayout() {
    if (panelView != null) {
      // The visible screen area, which shrinks when the keyboard opens; it is handed back to
      // RectRecycler at the end.
      Rect displayFrame = ViewUtils.obtainScreenVisibleDisplayFrame(panelView.getRootView());
      int[] location = new int[2];
      panelView.getLocationOnScreen(location);
      if (location[1] < displayFrame.top) {
        location[1] += displayFrame.top;
      }
      if (editText != null && actionBar != null && contentView != null) {

        ViewGroup.LayoutParams contentViewLayoutParams = contentView.getLayoutParams();
        // Content fills the visible height minus the action bar, e.g. a 1200 px frame and a 150 px
        // bar give 1050 px.
        contentViewLayoutParams.height = displayFrame.height() - actionBar.getHeight();
        contentView.invalidate();

        float actionBarTopY = ViewUtils.getOriginScreenViewY(actionBar);
        float actionBarBottomY = actionBarTopY + actionBar.getHeight();

        // Positive only when the bar's bottom lies below the visible frame, e.g. bottom 1800 and
        // frame bottom 1100 give 700, so the bar is lifted 700 px; otherwise its translation is 0.
        float animAmount = actionBarBottomY - displayFrame.bottom;

        actionBar.setTranslationY(-Math.max(0, animAmount));

        // The span passed in includes the new translation, so it reflects where the bar is drawn
        // now.
        VectorUtils.cutVerticalIntersection(
            displayFrame,
            actionBarTopY + actionBar.getTranslationY(),
            actionBarBottomY + actionBar.getTranslationY()
        );

        float colorListTopY = ViewUtils.getOriginScreenViewY(colorList);
        float colorListBottomY = colorListTopY + colorList.getHeight();

        // Same lift for the color list, measured against displayFrame as it stands after the call
        // above.
        animAmount = colorListBottomY - displayFrame.bottom;

        colorList.setTranslationY(-Math.max(0, animAmount));

        VectorUtils.cutVerticalIntersection(
            displayFrame,
            colorListTopY + colorList.getTranslationY(),
            colorListBottomY + colorList.getTranslationY()
        );

        float contentViewTopY = ViewUtils.getOriginScreenViewY(contentView);
        // Only when the bar's untranslated top is in the upper half of the frame is the content
        // pushed down to start at the bar's bottom; it is never moved up.
        if (actionBarTopY < displayFrame.centerY()) {
          contentView.setTranslationY(Math.max(0, actionBarBottomY - contentViewTopY));
        }

        // Lines that fit in the frame height minus the bar, truncated and at least one, e.g. (1050
        // - 150) / 60 px per line gives 15.
        int maxLines = Math.max(
            1,
            (int) ((displayFrame.height() - actionBar.getHeight()) / textMeasure.getUnsafeLineHeight())
        );
        // Repeated layout passes with the same frame leave the field's line settings alone.
        if (maxLines != editText.getMaxLines()) {
          editText.setMinLines(maxLines);
          editText.setMaxLines(maxLines);
        }
      }

      // Returns the rect obtained above to RectRecycler; it must not be used after this.
      RectRecycler.recycle(displayFrame);
    }
  }

  @Override
  protected int onBeforeDetach(View rootView, boolean disposing) {
    super.onBeforeDetach(rootView, disposing);

    // When disposing, the layer is deselected and no text is written back below.
    if (disposing) {
      layerSettings.setSelected(null);
    }

    if (blurView != null) {
      // Slides blurView from its current offset down to its measured height; this set is started
      // here and not returned.
      AnimatorSet animatorSet = new AnimatorSet();
      animatorSet.playTogether(
          ObjectAnimator.ofFloat(blurView, "translationY", blurView.getTranslationY(), blurView.getMeasuredHeight())
      );
      animatorSet.addListener(new SetHardwareAnimatedViews(rootView));
      animatorSet.setDuration(300);
      animatorSet.start();
    }

    // Stops keyboard tracking and resets translations before the keyboard is hidden.
    checkKeyboardHeight(false);
    switchKeyboardVisibility(false);
    // The last chosen color is stored even when disposing.
    getStateHandler().getStateModel(UiStateTextDesign.class).setTextColor(selectedColor);

    if (!disposing && editText != null) {
      onTextChanged(editText.getText().toString().trim(), selectedColor);
    }

    // Returns 300, the same duration as the slide started above.
    return 300;
  }

  @Override
  protected void onDetached() {
    // Keeps the typed text so the next onAttached shows it instead of the layer's text.
    currentText = editText != null ? editText.getText().toString() : null;

    View rootView = panelView != null ? panelView.getRootView() : null;
    // Looks the action bar up again from the root instead of using the field, then clears its
    // lift.
    View actionBar = rootView != null ? rootView.findViewById(ly.img.android.pesdk.ui.R.id.imglyActionBar) : null;

    if (actionBar != null) {
      actionBar.setTranslationY(0);
    }
  }

  /**
   * Showing requests focus first because showSoftInput acts on a focused view; hiding uses the
   * field's window token. Nothing happens when editText is null.
   */
  private void switchKeyboardVisibility(boolean show) {
    if (editText != null) {
      InputMethodManager imm = (InputMethodManager) PESDK.getAppSystemService(Context.INPUT_METHOD_SERVICE);
      if (show) {
        editText.requestFocusFromTouch();
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
      } else {
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
      }
    }
  }

  /**
   * Non-blank text with no edited layer creates a layer from the last used layout id, then adds
   * and selects it; with an edited layer, that layer is updated and reselected; blank text removes
   * the edited layer, if there is one.
   */
  private void onTextChanged(String newText, int currentTextColor) {
    // Trimming makes whitespace-only text count as empty, e.g. "   " removes the layer.
    if (!newText.trim().isEmpty()) {
      if (currentDesignSettings == null) {
        UiStateTextDesign uiStateTextDesign = getStateHandler().getStateModel(UiStateTextDesign.class);
        AssetConfig assetConfig = getStateHandler().getStateModel(AssetConfig.class);

        // The TextDesign asset is looked up by the last used layout id stored in
        // UiStateTextDesign.
        TextDesignLayerSettings newDesignSettings = getStateHandler().createLayerSettingsModel(
            TextDesignLayerSettings.class,
            assetConfig.requireAssetById(TextDesign.class, uiStateTextDesign.getLatestUsedLayoutId())
        );
        newDesignSettings.setText(newText);
        newDesignSettings.setColor(currentTextColor);
        layerSettings.addAndSelectLayer(newDesignSettings);
      } else {
        currentDesignSettings.setText(newText);
        currentDesignSettings.setColor(currentTextColor);
        layerSettings.setSelected(currentDesignSettings);
      }
    } else {
      if (currentDesignSettings != null) {
        layerSettings.removeLayer(currentDesignSettings);
      }
    }
  }
}
