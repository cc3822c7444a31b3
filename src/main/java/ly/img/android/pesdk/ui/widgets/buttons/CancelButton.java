package ly.img.android.pesdk.ui.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.AbstractToolPanel;
import ly.img.android.pesdk.ui.widgets.AutoRotateImageSource;

/**
 * This widget is an imageView as the cancel button.
 * i.E. when you hit this button a panel with preview will be closed and the collected settingsList aborted.
 */
public class CancelButton extends AutoRotateImageSource implements View.OnClickListener {

    /**
     * Non-null only while attached to a window.
     */
    private UiStateMenu settings;

    /**
     * Creates the cancel button
     *
     * @param context The context for view
     */
    public CancelButton(Context context) {
        super(context);
        init();
    }

    /**
     * Creates the cancel button
     *
     * @param context The context for view
     * @param attrs   The related Attributes
     */
    public CancelButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Creates the cancel button
     *
     * @param context      The context for view
     * @param attrs        The related Attributes
     * @param defStyleAttr see {@link View#View(Context, AttributeSet, int)}
     */
    public CancelButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {
        setImageSource(ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_cancel));
        setOnClickListener(this);
    }


    /**
     * May run from a delayed timeout after detach, hence the null check.
     */
    protected void onToolChanged() {
        AbstractToolPanel uiDataSource = settings != null ? settings.getCurrentTool() : null;

        if (uiDataSource == null || !uiDataSource.isAttached()) {
            return;
        }
        // The button is shown on the ground tool even when that tool is not cancelable, because
        // there it acts as close.
        boolean show = uiDataSource.isCancelable();
        show = show || settings.getCurrentPanelData().getId().equals(settings.getGroundToolId());

        // GONE removes the space when the button is hidden.
        setVisibility(!show ? GONE : VISIBLE);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Makes a connection to the SDK-Settings
        try {
            StateHandler stateHandler = StateHandler.findInViewContext(getContext());
            // Registering enables the event handlers; on failure settings stays null and clicks do
            // nothing.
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
            // Stops further events reaching the detached view.
            StateHandler.findInViewContext(getContext()).unregisterSettingsEventListener(this);
        } catch (StateHandler.StateHandlerNotFoundException e) {
            e.printStackTrace();
        }
        settings = null;
    }

    @Override
    public void onClick(View v) {
        if (settings != null) {
            // On the ground tool this closes the editor; elsewhere it cancels the current tool,
            // which is why it stays visible there.
            if (settings.getGroundToolId().equals(settings.getCurrentPanelData().getId())) {
                settings.notifyCloseClicked();
            } else {
                settings.notifyCancelClicked();
            }
        }
    }
}
