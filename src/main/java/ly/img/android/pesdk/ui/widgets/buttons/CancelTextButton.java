/*
 * A text cancel button tied to the editor's UiStateMenu while it is attached to a window. On
 * attach, it registers with the StateHandler in its context for settings events. Through its event
 * accessor, those events lead to onToolChanged, which shows or hides the button. A click notifies
 * close on the ground tool and cancel on any other panel. On detach, it unregisters and drops the
 * menu reference, so later clicks are ignored.
 */
package ly.img.android.pesdk.ui.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.AbstractToolPanel;

public class CancelTextButton extends AppCompatTextView implements View.OnClickListener {
    private UiStateMenu uiStateMenu;
    /**
     * String resource id for the fixed label; no code path changes the text after init.
     */
    private int cancelText = R.string.pesdk_editor_cancel;

    public CancelTextButton(Context context) {
        super(context);
        init();
    }

    public CancelTextButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CancelTextButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setText(cancelText);
        setOnClickListener(this);
    }

    /**
     * Does nothing while detached or when the current tool is missing or not attached.
     */
    protected void onToolChanged() {
        AbstractToolPanel uiDataSource = uiStateMenu != null ? uiStateMenu.getCurrentTool() : null;

        if (uiDataSource == null || !uiDataSource.isAttached()) {
            return;
        }
        // Cancelable tools show the button. Otherwise, it stays visible only on the ground tool,
        // so a non-cancelable ground tool still shows it (for example, to offer close), while a
        // non-cancelable sub-tool hides it with GONE.
        boolean show = uiDataSource.isCancelable();
        show = show || uiStateMenu.getCurrentPanelData().getId().equals(uiStateMenu.getGroundToolId());

        setVisibility(!show ? GONE : VISIBLE);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Makes a connection to the SDK-Settings
        try {
            // A missing StateHandler is only logged; uiStateMenu stays null and the button stays
            // inert.
            StateHandler stateHandler = StateHandler.findInViewContext(getContext());
            stateHandler.registerSettingsEventListener(this);
            uiStateMenu = stateHandler.getStateModel(UiStateMenu.class);
        } catch (StateHandler.StateHandlerNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detach SDK-Settings
        try {
            StateHandler.findInViewContext(getContext()).unregisterSettingsEventListener(this);
        } catch (StateHandler.StateHandlerNotFoundException e) {
            e.printStackTrace();
        }
        // Nulling after unregistering keeps onClick and onToolChanged from using a menu the button
        // no longer listens to.
        uiStateMenu = null;
    }

    @Override
    public void onClick(View v) {
        if (uiStateMenu != null) {
            // On the ground tool the click means close; inside any other tool it means cancel.
            if (uiStateMenu.getGroundToolId().equals(uiStateMenu.getCurrentPanelData().getId())) {
                uiStateMenu.notifyCloseClicked();
            } else {
                uiStateMenu.notifyCancelClicked();
            }
        }
    }
}
