/*
 * A text accept button that, while attached to a window, reads the editor's UiStateMenu from the
 * StateHandler found in its context and registers itself for settings events. Event handlers call
 * onImageBroken and onToolChanged to update its visibility and its label. The label is "save" when
 * the current panel is the ground tool and "accept" otherwise. Clicks follow the same test,
 * notifying either save or accept. Detaching unregisters the button and clears uiStateMenu, so
 * later events and clicks do nothing.
 */
package ly.img.android.pesdk.ui.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.AbstractToolPanel;

public class AcceptTextButton extends AppCompatTextView implements View.OnClickListener {
    /**
     * String resource id shown on any panel other than the ground tool.
     */
    private int confirmText = R.string.pesdk_editor_accept;
    private UiStateMenu uiStateMenu;
    /**
     * String resource id shown on the ground tool and set first by init.
     */
    private int saveText = R.string.pesdk_editor_save;

    public AcceptTextButton(Context context) {
        super(context);
        init();
    }

    public AcceptTextButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AcceptTextButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Starts with the save label, because onToolChanged changes it only after a tool event.
     */
    private void init() {
        setText(saveText);
        setOnClickListener(this);
    }

    /**
     * Uses INVISIBLE rather than GONE, so a broken source hides the button but keeps its layout
     * space.
     */
    protected void onImageBroken(LoadState nStateSource) {
        setVisibility(nStateSource.isSourceBroken() ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Returns without changes while detached (uiStateMenu is null) or when no current tool is
     * attached, leaving the previous visibility and label.
     */
    protected void onToolChanged() {
        AbstractToolPanel uiDataSource = uiStateMenu != null ? uiStateMenu.getCurrentTool() : null;

        if (uiDataSource == null || !uiDataSource.isAttached()) {
            return;
        }
        // A tool that is not acceptable hides the button with GONE, so it takes no space.
        setVisibility(uiDataSource.isAcceptable() ? VISIBLE : GONE);

        // For example, when the ground tool's id equals the current panel's id, the label becomes
        // save; inside any other tool it becomes accept.
        if (uiStateMenu.getGroundToolId().equals(uiStateMenu.getCurrentPanelData().getId())) {
            setText(saveText);
        } else {
            setText(confirmText);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Makes a connection to the SDK-Settings
        try {
            // If no StateHandler is found, the exception is only printed and uiStateMenu stays
            // null, so clicks and tool updates are ignored.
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
        // Cleared after unregistering, so a click arriving after detach hits the null check in
        // onClick.
        uiStateMenu = null;
    }

    @Override
    public void onClick(View v) {
        if (uiStateMenu != null) {
            // Uses the same ground-tool test as onToolChanged, so the notification sent always
            // matches the label that test produces.
            if (uiStateMenu.getGroundToolId().equals(uiStateMenu.getCurrentPanelData().getId())) {
                uiStateMenu.notifySaveClicked();
            } else {
                uiStateMenu.notifyAcceptClicked();
            }
        }
    }
}
