/*
 * Base panel for picking a color from a horizontal list, with an optional color picker and a
 * pipette. Subclasses supply the list through getColorList and read and write the edited color
 * through getColor and setColor. onAttached builds the list and selects the item that matches
 * getColor. Clicking an item writes its color, and clicking the already selected item toggles the
 * picker. Choosing the pipette item puts ColorPipetteState into edit mode while the picker is
 * hidden, and edit mode is left again before the panel detaches.
 */
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import ly.img.android.pesdk.backend.model.state.ColorPipetteState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.panels.item.ColorItem;
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import ly.img.android.pesdk.ui.widgets.colorpicker.ColorPickerView;
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews;

public abstract class ColorOptionToolPanel extends AbstractToolPanel implements DataSourceListAdapter.OnItemClickListener<ColorItem>, ColorPickerView.OnColorChanged {

    private static final int LAYOUT = R.layout.imgly_panel_tool_color;

    private HorizontalListView listView;
    private DataSourceListAdapter listAdapter;
    /**
     * The last clicked or matched item; onItemClick compares against it to detect a second click
     * on the same item.
     */
    private ColorItem currentColorConfig = null;
    private ColorPickerView colorPicker;
    /**
     * Tracks the picker's toggled state, since its view stays VISIBLE during the hide animation.
     */
    private boolean colorPickerIsVisible = false;
    private final ColorPipetteState colorPipetteState;

    public ColorOptionToolPanel(StateHandler stateHandler) {
        super(stateHandler);
        colorPipetteState = getStateHandler().getSettingsModel(ColorPipetteState.class);
    }

    @Override
    protected int getLayoutResource() {
        return LAYOUT;
    }

    @Override
    protected void onAttached(Context context, View rootView) {
        super.onAttached(context, rootView);


        listView = rootView.findViewById(R.id.optionList);
        colorPicker = rootView.findViewById(R.id.colorPicker);

        if (colorPicker != null) {
            colorPicker.setTranslationY(colorPicker.getHeight());
            colorPicker.setVisibility(View.GONE);
            colorPicker.setListener(this);

        }

        if (listView != null) {
            listAdapter = new DataSourceListAdapter();
            listAdapter.setData(getColorList());
            listAdapter.setOnItemClickListener(this);
            listView.setAdapter(listAdapter);

            setSelection();
        }
    }

    @Override
    protected void onDetached() {

    }

    @Override
    protected int onBeforeDetach(View rootView, boolean isRoot) {
        // Keeps the pipette from staying in edit mode once the panel goes away.
        colorPipetteState.setInEditMode(false);
        return super.onBeforeDetach(rootView, isRoot);
    }

    public abstract int getColor();

    public abstract ArrayList<ColorItem> getColorList();

    public abstract void setColor(int color);

    /**
     * Selects the first non-pipette item whose color equals getColor and scrolls it into view;
     * with no match the selection is cleared. Pipette items are skipped, so a color taken by the
     * pipette never selects them by color.
     */
    private void setSelection() {
        int color = getColor();
        boolean selected = false;

        for (ColorItem item : getColorList()) {
            if (item.getData().getColor() == color && !(item instanceof ColorPipetteItem)) {
                selected = true;
                currentColorConfig = item;
                listAdapter.setSelection(item);
                listView.scrollItemToVisibleArea(item);
                break;
            }
        }

        if (!selected) {
            listAdapter.setSelection(null);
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
        animatorSet.setDuration(300);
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

    private void toggleColorPicker() {
        // While the picker is up, pipette edit mode is paused; hiding the picker resumes it if the
        // pipette item is current.
        colorPickerIsVisible = !colorPickerIsVisible;

        AnimatorSet animatorSet = new AnimatorSet();

        if (colorPickerIsVisible) {
            if (currentColorConfig instanceof ColorPipetteItem) {
                colorPipetteState.setInEditMode(false);
            }
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(colorPicker, "translationY", colorPicker.getTranslationY(), 0)
            );
        } else {
            if (currentColorConfig instanceof ColorPipetteItem) {
                colorPipetteState.setInEditMode(true);
            }
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(colorPicker, "translationY", colorPicker.getTranslationY(), colorPicker.getHeight())
            );
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    colorPicker.setVisibility(View.GONE);
                }
            });
        }

        // Made visible in both directions so the slide can be seen; the hide branch sets GONE when
        // its animation ends.
        colorPicker.setVisibility(View.VISIBLE);
        animatorSet.setDuration(300);
        animatorSet.start();
    }

    @Override
    public void onItemClick(ColorItem item) {
        if (item.equals(currentColorConfig)) {
            toggleColorPicker();
        }
        currentColorConfig = item;
        int color = item.getData().getColor();
        setColor(color);

        colorPicker.setSelectedColor(color);

        listView.scrollItemToVisibleArea(item);

        if (item instanceof ColorPipetteItem && !colorPickerIsVisible) {
            ColorPipetteItem pipette = (ColorPipetteItem) item;
            // A stored position is restored and the color marked dirty, so the pipette samples
            // again from that point.
            if (pipette.hasLastPipettePosition()) {
                colorPipetteState.setPosition(
                        pipette.getPipettePositionX(),
                        pipette.getPipettePositionY()
                );
                colorPipetteState.setColorDirtyFlag();
            }
            colorPipetteState.setInEditMode(true);
        } else {
            colorPipetteState.setInEditMode(false);
        }
    }

    protected void setPipetteColor() {
        // Takes the pipette's smoothed color only while the pipette is in edit mode.
        if (colorPipetteState.isInEditMode()) {
            setColor(colorPipetteState.getSmoothColor());
        }
    }

    @Override
    public void onColorPickerSelection(int color) {
        setColor(color);
    }

}
