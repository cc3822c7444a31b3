package ly.img.android.pesdk.ui.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.AbstractToolPanel;
import ly.img.android.pesdk.ui.widgets.AutoRotateImageSource;

/**
 * This widget is an imageView as the accept button.
 * i.E. when you hit this button a panel with preview will be closed and the collected settingsList applied.
 */
public class AcceptButton extends AutoRotateImageSource implements View.OnClickListener {

    /**
     * Icons are built once per instance and swapped by onToolChanged, depending on whether the
     * ground tool is current.
     */
    private final ImageSource confirmIcon;
    /**
     * Set only while attached to a window; null otherwise, and every use checks for that.
     */
    private UiStateMenu settings;
    private final ImageSource saveIcon;

    /**
     * Creates the accept button
     *
     * @param context The context for view
     */
    public AcceptButton(Context context) {
        super(context);
        confirmIcon = ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_confirm);
        saveIcon = ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_save_compat);
        init();
    }

    /**
     * Creates the accept button
     *
     * @param context The context for view
     * @param attrs   The related Attributes
     */
    public AcceptButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        confirmIcon = ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_confirm);
        saveIcon = ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_save_compat);
        init();
    }

    /**
     * Creates the accept button
     *
     * @param context      The context for view
     * @param attrs        The related Attributes
     * @param defStyleAttr see {@link View#View(Context, AttributeSet, int)}
     */
    public AcceptButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        confirmIcon = ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_confirm);
        saveIcon = ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_save_compat);
        init();
    }


    private void init() {
        // Starts with the save icon until the first tool event says otherwise.
        setImageSource(saveIcon);
        setOnClickListener(this);
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout while the source is
     * broken.
     */
    protected void onImageBroken(LoadState nStateSource) {
        setVisibility(nStateSource.isSourceBroken() ? View.INVISIBLE : View.VISIBLE);
    }

    protected void onToolChanged() {
        // Runs from a delayed timeout, so the view may already be detached and settings null.
        AbstractToolPanel uiDataSource = settings != null ? settings.getCurrentTool() : null;

        // Skips until the panel is attached; the state can still be in flux, and the next event
        // will refresh it.
        if (uiDataSource == null || !uiDataSource.isAttached()) {
            return;
        }
        // GONE frees the space when the tool has nothing to accept.
        setVisibility(uiDataSource.isAcceptable() ? VISIBLE : GONE);

        // On the ground tool the button saves the whole edit; in any other tool it only confirms
        // that tool.
        if (settings.getGroundToolId().equals(settings.getCurrentPanelData().getId())) {
            setImageSource(saveIcon);
        } else {
            setImageSource(confirmIcon);
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Makes a connection to the SDK-Settings
        try {
            // Registration makes the accessor's handlers fire; without a StateHandler in the
            // context the button stays inert, and settings stays null.
            StateHandler stateHandler = StateHandler.findInViewContext(getContext());
            stateHandler.registerSettingsEventListener(this);
            settings = stateHandler.getStateModel(UiStateMenu.class);
        } catch (StateHandler.StateHandlerNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detach SDK-Settings
        try {
            // Unregisters so the detached view gets no further events and can be released.
            StateHandler.findInViewContext(getContext()).unregisterSettingsEventListener(this);
        } catch (StateHandler.StateHandlerNotFoundException e) {
            e.printStackTrace();
        }
        // Cleared after unregistering so a pending timeout or click finds null and does nothing.
        settings = null;
    }

    @Override
    public void onClick(View v) {
        if (settings != null) {
            // Must use the same ground-tool test as onToolChanged so the action matches the shown
            // icon.
            if (settings.getGroundToolId().equals(settings.getCurrentPanelData().getId())) {
                settings.notifySaveClicked();
            } else {
                settings.notifyAcceptClicked();
            }
        }
    }
}
