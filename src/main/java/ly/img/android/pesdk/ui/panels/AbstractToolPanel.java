/*
 * Base lifecycle for an editor tool panel that shows a bottom-aligned view and keeps undo/redo
 * history per menu level. attach builds or reuses a ToolView, which inflates the layout off the UI
 * thread and then runs preAttach and callAttached. callAttached runs onAttached, records the
 * initial history state, marks the panel initiated, refreshes, and then plays the show animation
 * and registers for settings events. detach unregisters, lets onBeforeDetach save or revert and
 * start the exit animation, and removes the view once that animation's duration has passed.
 * History levels are resolved relative to the parent panel found in the UiStateMenu stack.
 */
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.fragment.app.FragmentManager;

import ly.img.android.Feature;
import ly.img.android.pesdk.backend.model.constant.ERROR;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.ImgLyActivity;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;

public abstract class AbstractToolPanel {
    /**
     * The tool has his own history, which will be the new parent for the tabs under them
     */
    protected static final int HIGHER_THEN_CHILD_HISTORY = -2;
    /**
     * The tool has no own history save the physical state, the history will be the parent menu of the tool
     */
    protected static final int USE_PARENT_HISTORY = -1;

    protected static final int ANIMATION_DURATION = 300;

    private final StateHandler stateHandler;
    protected ViewGroup parentView;
    protected ToolView toolView;
    protected float uiDensity;
    protected final Class<? extends Settings>[] historySettings;
    /**
     * Filled from getHistoryLevel() during construction, and only used to skip history work when
     * it equals USE_PARENT_HISTORY; calculatedHistoryLevel() calls getHistoryLevel() again instead
     * of reading this field.
     */
    protected int toolHistoryLevel;

    private EditorShowState showState;
    /**
     * True from attach until detach; the delayed removal in detach checks it so a panel
     * re-attached in the meantime keeps its view.
     */
    private boolean isActivated;

    /**
     * Set once the posted setup in callAttached has run, cleared by onBeforeDetach; an exit
     * animation is only built while it is true.
     */
    private boolean isInitiated;

    /**
     * Last show or exit animator; it is cancelled before the next one starts so the two never run
     * on the view at the same time.
     */
    private Animator currentAnimator;

    public AbstractToolPanel(StateHandler stateHandler) {
        this.isActivated = false;
        this.isInitiated = false;
        // getHistoryLevel and getHistorySettings are called from this constructor, so subclass
        // overrides run before the subclass's own fields are assigned and must not depend on them.
        this.toolHistoryLevel = getHistoryLevel();
        this.stateHandler = stateHandler;
        showState = stateHandler.getStateModel(EditorShowState.class);

        Class[] settings = getHistorySettings();

        // A null result is replaced by an empty array, so historySettings is never null after
        // construction.
        if (settings != null) {
            historySettings = settings;
        } else {
            //noinspection unchecked,MismatchedReadAndWriteOfArray
            historySettings = new Class[0];
        }
    }

    /**
     * Implementation of Equals compares only the tools not the tool states<br>
     * Only one instance of a tool should exists in the current view hierarchie
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && getClass() == obj.getClass();
    }

    @Override
    public int hashCode() {
        // Matches equals: every instance of one panel class has the same hash.
        return getClass().hashCode();
    }

    public ImgLyActivity getActivity() {
        // The tool view's context must be an ImgLyActivity; after the view is released (toolView
        // null) this throws a NullPointerException.
        return (ImgLyActivity) this.toolView.getContext();
    }

    public FragmentManager getSupportFragmentManager() {
        return getActivity().getSupportFragmentManager();
    }

    public final boolean allowedByLicense() {
        // A null feature means the panel needs no licensed feature.
        return feature() == null || stateHandler.hasFeature(feature());
    }

    public final View attach(ViewGroup parentView) {
        if(!allowedByLicense()) {
            ERROR.throwIfNotAvailableFeature(feature());
        }

        this.uiDensity = parentView.getResources().getDisplayMetrics().density;

        isActivated = true;
        this.parentView = parentView;

        // An existing toolView is reused when the delayed removal from an earlier detach has not
        // run yet; only a missing view is rebuilt, which also starts a new asynchronous inflation.
        ToolView toolView = this.toolView;

        if (toolView == null) {
            Context context = parentView.getContext();
            this.toolView = toolView = new ToolView(this, context, getLayoutResource());
            // A full-width strip pinned to the bottom of the parent.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            toolView.setLayoutParams(layoutParams);
        }

        // A view can have only one parent, and addView would throw if it were still attached
        // elsewhere, so it is first removed from any old parent.
        if (this.toolView.getParent() instanceof ViewGroup) {
            ViewGroup oldParent = (ViewGroup) this.toolView.getParent();
            oldParent.removeView(toolView);
            this.toolView = toolView;
            this.parentView = parentView;
        }

        parentView.addView(toolView);

        // Set the tool invisible
        toolView.setVisibility(View.INVISIBLE);

        return toolView;
    }

    public void updateStageOverlapping(int height) {
        if(showState != null) {
            // showState can only be null if the state handler returned none; -1 is passed when no
            // overlap should be reported.
            showState.setStageBottomCut(height);
        }
    }

    public final void detach(boolean revertChanges) {
        // Detaching a panel that is not attached does nothing, so repeated calls are harmless.
        if (isAttached()) {

            if(stateHandler != null) {
                stateHandler.unregisterSettingsEventListener(this);
            }
            isActivated = false;

            if (parentView != null) {

                // Removal waits for the exit animation, using the duration returned by
                // onBeforeDetach. If the panel was re-attached meanwhile (isActivated true again),
                // the view is not removed and the references are kept.
                toolView.postDelayed(() -> {
                    if (!isActivated) {
                        if (parentView != null) {
                            parentView.removeView(toolView);
                        }
                        parentView = null;
                        toolView = null;
                    }
                }, onBeforeDetach(toolView, revertChanges));

            }
            // Runs immediately, before the view is actually removed.
            onDetach();
        }
    }

    /**
     * Starts detach animation. Returns exit animation duration in ms for animate.
     * <br>Can be overwritten!
     */
    protected int onBeforeDetach(final View view, boolean revert) {
        if (!revert) {
            saveEndState();
        } else {
            revertChanges();
        }
        resetLevelHistory();
        updateStageOverlapping(-1);

        // A still-running show animation is cancelled so it cannot fight the exit animation.
        Animator oldAnimator = currentAnimator;
        if (oldAnimator != null) {
            oldAnimator.cancel();
        }

        // When the panel never finished initiating, no exit animator is made and the cancelled old
        // animator's duration is still used as the removal delay, e.g. a cancelled 300 ms show
        // animator delays removal by 300 ms.
        Animator newAnimator = oldAnimator;
        if (isInitiated) {
            try {
                newAnimator = createExitAnimator(view);
                newAnimator.start();
            } catch (Exception e) {
                // A failing animator is only logged, so detaching still completes.
                e.printStackTrace();
            }
        }
        currentAnimator = newAnimator;

        isInitiated = false;

        // No animator gives 0, so the removal is posted without delay.
        return newAnimator != null ? (int) newAnimator.getDuration() : 0;
    }

    /**
     * Implement here a detach animator.
     */
    protected abstract Animator createExitAnimator(View view);

    protected abstract Animator createShowAnimator(View view);


    public boolean isAttached() {
        return this.toolView != null && isActivated;
    }

    /**
     * use isInitiated()
     */
    @Deprecated
    public boolean isInited() {
        return isInitiated();
    }

    public boolean isInitiated() {
        // Requires a live tool view as well as the flag, so it turns false once the view is
        // released.
        return this.toolView != null && isInitiated;
    }

    protected final void callAttached(Context context, View view) {
        // Hide the view before we call attached
        view.post(() -> {
            view.setVisibility(View.GONE);
            onAttached(context, view);

            saveInitialState();
            isInitiated = true;

            refresh();

            // A second post starts the show animation one message after refresh(). Settings events
            // are only registered if the panel is still activated, so a panel detached in between
            // does not start listening.
            view.post(() -> {
                Animator oldAnimator = currentAnimator;
                if (oldAnimator != null) {
                    oldAnimator.cancel();
                }
                view.setVisibility(View.VISIBLE);
                Animator newAnimator = createShowAnimator(view);
                newAnimator.start();
                currentAnimator = newAnimator;
                if(stateHandler != null && isActivated) {
                    stateHandler.registerSettingsEventListener(this);
                }
            });
        });
    }

    /**
     * Reset the current history level
     */
    protected final void resetLevelHistory() {
        if (toolHistoryLevel != USE_PARENT_HISTORY) {
            // Clears all history at this panel's resolved level once the tool closes.
            int i = calculatedHistoryLevel();
            getHistoryState().removeAll(i);
        }
    }

    protected void saveInitialState() {
        if (toolHistoryLevel != USE_PARENT_HISTORY) {
            int i = calculatedHistoryLevel();
            // The initial state goes one level below the panel's own, e.g. a
            // HIGHER_THEN_CHILD_HISTORY panel with no parent resolves to 1 and fills missing
            // states at level 0. Level 0 or lower skips the step.
            if (i >= 1) {
                getHistoryState().updateMissingStates(i - 1, historySettings);
            }
        }
    }

    protected void saveEndState() {
        if (historySettings == null) {
            return;
        }
        if (toolHistoryLevel != USE_PARENT_HISTORY) {
            int i = calculatedHistoryLevel();
            if (i >= 1) {
                // The end state is saved at the same level below as saveInitialState.
                getHistoryState().save(i - 1, historySettings);
            }
        }
    }

    protected void revertToInitialState() {
        if (historySettings == null) {
            return;
        }
        if (toolHistoryLevel != USE_PARENT_HISTORY) {
            int calculatedHistoryLevel = calculatedHistoryLevel();
            // Unlike the save methods, this reverts at the resolved level itself, not one below.
            getHistoryState().revertToInitial(calculatedHistoryLevel);
        }
    }

    /**
     * Save local children history
     */
    public void saveLocalState() {
        // Local steps use the panel's own resolved level, and unlike saveEndState this runs even
        // for USE_PARENT_HISTORY.
        int i = calculatedHistoryLevel();
        HistoryState historyState = getHistoryState();

        historyState.save(i, historySettings);

    }

    /**
     * Redo Local children history
     */
    public void redoLocalState() {
        int i = calculatedHistoryLevel();
        HistoryState historyState = getHistoryState();

        historyState.redo(i);
    }

    /**
     * Undo Local children history
     */
    public void undoLocalState() {
        int i = calculatedHistoryLevel();
        HistoryState historyState = getHistoryState();

        // The current settings are written into this level with update before undo moves back a
        // step.
        historyState.update(i, historySettings);

        historyState.undo(i);
    }

    /**
     * Resolves the special constants against the parent panel recursively. Example: no parent
     * gives 0, so HIGHER_THEN_CHILD_HISTORY gives 1, and a USE_PARENT_HISTORY child below it also
     * gives 1. Explicit levels pass through unchanged.
     */
    private int calculatedHistoryLevel() {

        int historyLevel = getHistoryLevel();
        switch (historyLevel) {
            case HIGHER_THEN_CHILD_HISTORY: {
                historyLevel = parentHistoryLevel() + 1;
                break;
            }
            case USE_PARENT_HISTORY: {
                historyLevel = parentHistoryLevel();
                break;
            }
        }

        return historyLevel;
    }

    /**
     * Returns the undo/redo history of the tool
     */
    protected HistoryState getHistoryState() {
        return stateHandler.getStateModel(HistoryState.class);
    }

    private int parentHistoryLevel() {
        UiStateMenu selected = stateHandler.getStateModel(UiStateMenu.class);
        UiStateMenu.StackData lastMenuItemInStack = selected.getParentStackData(this);

        int parentLocalStack = 0;
        if (lastMenuItemInStack != null) {
            // The parent's own level is resolved by the same rules, walking up the menu stack.
            parentLocalStack = lastMenuItemInStack.toolPanel.calculatedHistoryLevel();
        }
        return parentLocalStack;
    }

    public boolean isReady() {
        return isAttached() && isInitiated();
    }

    public View getPanelView() {
        return this.toolView;
    }

    public StateHandler getStateHandler() {
        return stateHandler;
    }

    /**
     * Inflated asynchronously by ToolView.
     */
    protected abstract int getLayoutResource();

    public void refresh() {
    }

    protected void onAttached(Context context, View view) {
    }

    public void onDetach() {
    }

    /**
     * Fired by ToolView.onDetachedFromWindow after the view leaves the window.
     */
    protected abstract void onDetached();

    public boolean canDetach() {
        return true;
    }

    public boolean isAcceptable() {
        return true;
    }

    public void onDetachPrevented(Boolean isAccepted) {
    }

    public boolean isCancelable() {
        return true;
    }

    public Feature feature() {
        return null;
    }

    /**
     * @return -1 = USE_PARENT_HISTORY<br>
     * -2 = HIGHER_THEN_CHILD_HISTORY<br>
     * [1..x] = HISTORY_LEVEL<br>
     */
    protected int getHistoryLevel() {
        return HIGHER_THEN_CHILD_HISTORY;
    }

    public AssetConfig getConfig() {
        return stateHandler.getStateModel(AssetConfig.class);
    }

    protected Class[] getHistorySettings() {return new Class[0]; }

    /**
     * Called with the freshly inflated layout before it is added to the ToolView.
     */
    protected void preAttach(Context context, View view) {
    }

    public void revertChanges() {
        revertToInitialState();
    }

    @Override
    public String toString() {
        return getClass().getName();
    }

    /**
     * ToolView for the tool panel, it holds a panel and has a life cycle for the panel
     * Works only with the AbstractToolPanel
     * It fires the onDetached event on the panel
     */
    public static class ToolView extends RelativeLayout implements AsyncLayoutInflater.OnInflateFinishedListener {
        /**
         * Receives the lifecycle callbacks and has its view references cleared when this view
         * leaves the window.
         */
        private final AbstractToolPanel abstractToolPanel;

        public ToolView(AbstractToolPanel abstractToolPanel, Context context, int layoutResource) {
            super(context);
            this.abstractToolPanel = abstractToolPanel;
            // The ToolView is passed as the inflation parent, so the inflated layout gets this
            // view's layout params, and onInflateFinished adds it.
            new AsyncLayoutInflater(ImgLyActivity.getStyledContext(getContext())).inflate(layoutResource, this, this);
        }

        public AbstractToolPanel getPanel() {
            return abstractToolPanel;
        }

        public void detachPanel() {
            abstractToolPanel.detach(false);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            abstractToolPanel.onDetached();
            // Clearing the references makes the next attach build a new ToolView.
            abstractToolPanel.toolView = null;
            abstractToolPanel.parentView = null;
        }

        @Override
        public void onInflateFinished(View view, int resid, ViewGroup parent) {
            abstractToolPanel.preAttach(getContext(), view);

            parent.addView(view);
            // The ToolView itself, not the inflated child, is passed, so onAttached looks up views
            // inside the whole panel.
            abstractToolPanel.callAttached(getContext(), this);
        }
    }
}
