/*
 * Base activity that owns the editor's StateHandler and gives views themed inflaters and contexts
 * that lead back to it. The static helpers check whether a Context implements ImgLyContext and
 * either delegate to it or fall back or throw. setTheme and onCreate set up the shared default
 * inflater, async inflater and styled context, and onCreate also installs an HTTP response cache
 * and acquires the GL render on a fresh start. The StateHandler is built lazily under a lock, from
 * the instance retained across a configuration change, from a saved bundle or from the intent's
 * settings, and is handed to the next instance through onRetainCustomNonConfigurationInstance.
 * Intents launched through getActivityResult get generated request codes, and their results are
 * routed to listeners on a worker thread.
 */
package ly.img.android.pesdk.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.IMGLYProduct;
import ly.img.android.PESDK;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.views.EditorPreview;
import ly.img.android.pesdk.ui.model.state.UiConfigTheme;
import ly.img.android.pesdk.utils.ThreadUtils;

public class ImgLyActivity extends AppCompatActivity implements ImgLyContext {

    /**
     * The requested cache size in MB.
     */
    public static int cacheSizeInMB = 12;
    /**
     * Key under which onSaveInstanceState stores the settings dump and from which readStateHandler
     * reads it back.
     */
    private static String SETTINGS_LIST_BUNDLE_KEY = "settingsList";
    /**
     * Request code to listener for launches made by getActivityResult; an entry is removed when
     * its result arrives, and all are cleared when the activity finishes.
     */
    private final HashMap<Integer, OnActivityResult> activityResultHashMap = new HashMap<>();
    protected String resultBroadcastAction = null;
    protected String resultBroadcastPermission = null;
    private EditorPreview previewView;
    /**
     * Next request code, incremented only on the main thread inside getActivityResult, so every
     * pending launch gets a distinct code (0, 1, 2, ...).
     */
    private int CURRENT_ACTIVITY_RESULT_ID = 0;
    private ImgLyIntent imgLyIntent = null;
    private StateHandler stateHandler = null;
    /**
     * The three defaults below are replaced on each setTheme call, reset in onCreate and set to
     * null when the activity finishes.
     */
    private LayoutInflater defaultStyleInflater;
    private AsyncLayoutInflater defaultStyleAsyncInflater;
    private ImgLyContextThemeWrapper defaultStyleContext;
    /**
     * Fair lock that serializes readStateHandler, so concurrent callers can't each build a
     * StateHandler.
     */
    private Lock stateHandlerLock = new ReentrantLock(true);

    /**
     * @param context the Context to create the inflater for
     * @param layout  the theme resource id
     * @return the inflater-instance.
     */
    public static LayoutInflater getStyledInflater(Context context, int layout) {
        // Unlike getInflater, there is no fallback for ordinary contexts; they cause an
        // IllegalArgumentException.
        if (context instanceof ImgLyContext) {
            return ((ImgLyContext) context).createStyledInflater(layout);
        } else {
            throw new IllegalArgumentException("Context needs to be an ImgLyContext");
        }
    }

    /**
     * @param context the Context to create the inflater for
     * @return the inflater-instance.
     */
    public static LayoutInflater getInflater(Context context) {
        if (context instanceof ImgLyContext) {
            return ((ImgLyContext) context).getInflater();
        } else {
            // A plain context gets an inflater that uses that context's own theme.
            return LayoutInflater.from(context);
        }
    }

    public static AsyncLayoutInflater getAsyncInflater(Context context) {
        if (context instanceof ImgLyContext) {
            return ((ImgLyContext) context).getAsyncInflater();
        } else {
            return new AsyncLayoutInflater(context);
        }
    }

    /**
     * @param context the Context to create the inflater for
     * @param layout  the theme resource id
     * @return the inflater-instance.
     */
    public static LayoutInflater createStyledInflater(Context context, int layout) {
        if (context instanceof ImgLyContext) {
            return ((ImgLyContext) context).createStyledInflater(layout);
        } else {
            // The fallback wraps the context in a theme but gives none of the ImgLyContext access
            // to the activity.
            return LayoutInflater.from(new ContextThemeWrapper(context, layout));
        }
    }

    public static ImgLyContextThemeWrapper createStyledContext(Context context, int themeRes) {
        if (context instanceof ImgLyContext) {
            return ((ImgLyContext) context).createStyledContext(themeRes);
        } else {
            throw new IllegalArgumentException("Context needs to be an ImgLyContext");
        }
    }

    public static ImgLyContextThemeWrapper getStyledContext(Context context) {
        if (context instanceof ImgLyContext) {
            // Theme id 0 makes createStyledContext return the shared default context instead of
            // creating a new wrapper.
            return ((ImgLyContext) context).createStyledContext(0);
        } else {
            throw new IllegalArgumentException("Context needs to be an ImgLyContext");
        }
    }

    @Override
    public LayoutInflater getInflater() {
        return defaultStyleInflater;
    }

    @Override
    public AsyncLayoutInflater getAsyncInflater() {
        return defaultStyleAsyncInflater;
    }

    @Override
    public LayoutInflater createStyledInflater(int layout) {
        // 0 means no explicit theme, so the shared default inflater is reused; any other id gets a
        // new wrapper and inflater on every call.
        if (layout == 0) {
            return defaultStyleInflater;
        }
        return LayoutInflater.from(new ImgLyContextThemeWrapper(this, layout));
    }

    @Override
    public ImgLyContextThemeWrapper createStyledContext(int layout) {
        if (layout == 0) {
            return defaultStyleContext;
        }
        return new ImgLyContextThemeWrapper(this, layout);
    }

    @Override
    public void setTheme(int resId) {
        super.setTheme(resId);
        // Each default gets its own wrapper; ImageSource also gets a separate one, so it can
        // inflate with the activity's current theme.
        defaultStyleInflater = LayoutInflater.from(new ImgLyContextThemeWrapper(this, resId));
        defaultStyleAsyncInflater = new AsyncLayoutInflater(new ImgLyContextThemeWrapper(this, resId));
        defaultStyleContext = new ImgLyContextThemeWrapper(this, resId);
        ImageSource.setContextThemeWrapper(new ImgLyContextThemeWrapper(this, resId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enable Http response cache
        installCache();

        // These defaults use the activity itself without a wrapper theme; a later setTheme call
        // replaces them.
        defaultStyleInflater = LayoutInflater.from(this);
        defaultStyleAsyncInflater = new AsyncLayoutInflater(this);
        defaultStyleContext = new ImgLyContextThemeWrapper(this, 0);

        // getImgLyIntent wraps the launch intent once and caches it, so both reads use the same
        // ImgLyIntent.
        resultBroadcastAction = getImgLyIntent().getBroadcastName();
        resultBroadcastPermission = getImgLyIntent().getBroadcastPermissionName();

        // A retained StateHandler means a recreation after a configuration change, which keeps the
        // GL render it already holds; only a fresh start acquires it, paired with the release in
        // onDestroy when finishing.
        if (getLastCustomNonConfigurationInstance() == null) {
            ThreadUtils.acquireGlRender();
        }
    }

    /**
     * Searches the editor preview
     *
     * @return the preview view
     */
    public EditorPreview getEditorPreview() {
        // Only a found preview is cached; while none is found, every call searches the view tree
        // again.
        if (previewView == null) {
            previewView = findEditorPreview((ViewGroup) getWindow().getDecorView().getRootView());
        }
        return previewView;
    }

    /**
     * Searches out the editor preview
     *
     * @param vg the {@link ViewGroup} to search
     * @return the preview or null
     */
    public EditorPreview findEditorPreview(ViewGroup vg) {
        // Depth-first search in child order; the first EditorPreview reached wins, even if another
        // lies shallower in a later sibling.
        View child;
        for (int pos = 0; pos < vg.getChildCount(); pos++) {
            child = vg.getChildAt(pos);
            if (child instanceof EditorPreview) {
                return (EditorPreview) child;
            } else if (child instanceof ViewGroup) {
                EditorPreview ret = findEditorPreview(
                        (ViewGroup) child);
                if (ret != null) {
                    return ret;
                }
            }
        }
        return null;
    }

    /**
     * Installs the Http response cache.
     *
     * @see HttpResponseCache
     */
    protected void installCache() {
        try {
            // Prefers external cache storage and falls back to internal cache storage when the
            // external directory is unavailable or doesn't exist.
            File fallbackDir = PESDK.getAppContext().getExternalCacheDir();
            if (fallbackDir == null || !fallbackDir.exists()) {
                fallbackDir = PESDK.getAppContext().getCacheDir();
            }
            // The size is given in bytes: with the default of 12, that is 12 * 1024 * 1024 =
            // 12,582,912.
            HttpResponseCache.install(new File(fallbackDir, "http"), cacheSizeInMB * 1024 * 1024);
        } catch (IOException ex) {
            // A failed install is only printed; the activity goes on without a response cache.
            ex.printStackTrace();
        }
    }

    /**
     * Flush all Http response cache data.
     */
    protected void removeCache() {
        // Only writes buffered cache data to storage; nothing is deleted or uninstalled here.
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the pause to the preview, if the layout contains one, so it can suspend
        // rendering.
        EditorPreview canvasView = getEditorPreview();
        if (canvasView != null) {
            canvasView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        EditorPreview canvasView = getEditorPreview();
        if (canvasView != null) {
            canvasView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // Reset ImageSource current context
        int theme = stateHandler.getStateModel(UiConfigTheme.class).getTheme();
        // Uses the application context, so ImageSource holds no wrapper around this activity after
        // it is destroyed, while keeping the configured UI theme.
        ImageSource.setContextThemeWrapper(new ContextThemeWrapper(PESDK.getAppContext(), theme));

        // Teardown runs only when the activity is really finishing; on a configuration change the
        // StateHandler and GL render carry over to the next instance.
        if (isFinishing()) {
            EditorPreview canvasView = getEditorPreview();
            if (canvasView != null) {
                canvasView.onShutdown();
            }
            removeCache();
            // Releases the GL render acquired in onCreate on a fresh start.
            ThreadUtils.saveReleaseGlRender();
            activityResultHashMap.clear();

            imgLyIntent = null;
            stateHandler = null;
            defaultStyleContext = null;
            defaultStyleInflater = null;
            defaultStyleAsyncInflater = null;
        }
        super.onDestroy();
    }

    @Override
    @Deprecated
    public Intent getIntent() {
        // Returns the raw intent unchanged; getImgLyIntent wraps this same intent into an
        // ImgLyIntent and caches it.
        return super.getIntent();
    }

    @Override
    public ImgLyIntent getImgLyIntent() {
        if (imgLyIntent != null) {
            return imgLyIntent;
        }
        // Created at most once per instance, unless onDestroy has set the field back to null.
        return imgLyIntent = ImgLyIntent.create(super.getIntent());
    }

    /**
     * Create a new stateHandler and try to read its state from a saved stateHandler or from the
     * {@link Bundle} if that one is not null. Before that the method try to ready the state
     * from the {@link #getLastCustomNonConfigurationInstance()}.
     *
     * @param savedInstanceRestoreBundle settings from savedInstanceState or null
     * @return true if a stateHandler was restored
     */
    public boolean readStateHandler(Bundle savedInstanceRestoreBundle) {
        // Sources, in order: the instance retained across a configuration change, the settings
        // saved in the bundle, and the settings carried by the intent.
        boolean ret = false;
        stateHandlerLock.lock();
        // if we restart the activity then we have already a saved stateHandler
        if (stateHandler == null) {
            // Set by onRetainCustomNonConfigurationInstance of the previous instance; null on a
            // fresh start.
            StateHandler oldStateHandler = (StateHandler) getLastCustomNonConfigurationInstance();

            if (oldStateHandler == null) {
                SettingsList savesSettingList = savedInstanceRestoreBundle == null ? null :
                        (SettingsList) savedInstanceRestoreBundle.getParcelable(SETTINGS_LIST_BUNDLE_KEY);

                if (savesSettingList != null) {
                    oldStateHandler = new StateHandler(this, savesSettingList);
                }
                if (oldStateHandler == null) {
                    // Neither a retained handler nor saved settings exist, so the handler is built
                    // from the settings list passed in with the intent.
                    savesSettingList = getImgLyIntent().internal_getSettingsList();
                    IMGLYProduct product = getProduct();
                    // With no product named, the constructor without a product is used and the
                    // settings list decides.
                    if (product == null) {
                        oldStateHandler = new StateHandler(this, savesSettingList);
                    } else {
                        oldStateHandler = new StateHandler(this, product, savesSettingList);
                    }
                }
                // The settings list is released once a StateHandler has been built from it.
                savesSettingList.release();
            }

            // The context is reattached here because onRetainCustomNonConfigurationInstance
            // cleared it before the handover.
            oldStateHandler.setContext(this);
            stateHandler = oldStateHandler;
            // Returns true only when this call assigned a handler; it returns false when one was
            // already present.
            ret = true;
        }
        stateHandlerLock.unlock();
        return ret;
    }

    @Override
    public StateHandler getStateHandler() {
        if (stateHandler == null) {
            // A lazy read passes no bundle, so only a retained handler or the intent's settings
            // can supply the state.
            readStateHandler(null);
        }

        return stateHandler;
    }

    protected IMGLYProduct getProduct() {
        // The product the host names in the intent; null lets the settings list decide.
        return getImgLyIntent().getProduct();
    }

    /**
     * @param savedData the values to save
     */
    @Override
    protected void onSaveInstanceState(Bundle savedData) {
        super.onSaveInstanceState(savedData);

        // On a configuration change the handler itself is retained, so the settings dump is
        // written only when the process might recreate the activity from the bundle alone.
        if (!isChangingConfigurations()) {
            SettingsList settingsList = getStateHandler().createSettingsListDump();
            savedData.putParcelable(SETTINGS_LIST_BUNDLE_KEY, settingsList);
        }
    }

    @Override
    public AssetConfig getConfig() {
        return getStateHandler().getStateModel(AssetConfig.class);
    }

    /**
     * @param id the id of the resource
     * @param <ViewClass> The Class type of the view
     * @return the view or null
     */
    public <ViewClass extends View> ViewClass findView(int id) {
        return findViewById(id);
    }

    /**
     * Send the intent ensuring that the activity result about the activity will be back to here.
     *
     * @param intent   the intent to send
     * @param listener the listener to take the result over
     */
    public void getActivityResult(final Intent intent, final OnActivityResult listener) {
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
                // Post-increment: the first launch uses code 0 and the next uses 1. The map entry
                // is stored before the launch, so the result can always find it.
                final int currentActivityId = CURRENT_ACTIVITY_RESULT_ID++;
                activityResultHashMap.put(currentActivityId, listener);
                startActivityForResult(intent, currentActivityId);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Removing the entry makes each listener fire at most once; codes started outside
        // getActivityResult have no entry and are only logged.
        final OnActivityResult onActivityResultCallback = activityResultHashMap.remove(requestCode);
        if (onActivityResultCallback != null) {
            // The listener runs as a sequenced task on the worker thread, not on the main thread,
            // so UI work inside it must post back to the main thread.
            ThreadUtils.getWorker().addTask(new ThreadUtils.SequencedThreadRunnable("onActivityResult") {
                @Override
                public void run() {
                    onActivityResultCallback.onActivityResult(resultCode, data);
                }
            });
        } else {
            Log.e("IMGLY", "OnActivityResult callback is null");
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The context is cleared before the handler is handed to the next instance, so the
        // retained handler no longer refers to this activity; readStateHandler sets the new one.
        stateHandler.clearContext();
        return stateHandler;
    }

    @Override
    public ImgLyActivity getActivity() {
        return this;
    }

    /**
     * The {@link ImgLyActivity#getActivityResult(Intent, OnActivityResult)} callback
     */
    public interface OnActivityResult {
        /**
         * Runs if the activity exit
         *
         * @param resultCode the result code from the resulted activity
         * @param data       the result data
         * @see android.app.Activity#onActivityResult(int, int, Intent)
         */
        void onActivityResult(int resultCode, Intent data);
    }

    public static class ImgLyContextThemeWrapper extends ContextThemeWrapper
            implements ImgLyContext {
        /**
         * A weak reference, so wrappers kept by views or by ImageSource don't keep the activity
         * alive; every method delegates through it.
         */
        private final WeakReference<ImgLyActivity> context;

        public ImgLyContextThemeWrapper(ImgLyActivity baseContext, int themeResId) {
            super(baseContext, themeResId);
            context = new WeakReference<>(baseContext);
        }

        @Override
        public ImgLyIntent getImgLyIntent() {
            return context.get().getImgLyIntent();
        }

        @Override
        public StateHandler getStateHandler() {
            return context.get().getStateHandler();
        }

        @Override
        public AssetConfig getConfig() {
            return context.get().getConfig();
        }

        @Override
        public ImgLyActivity getActivity() {
            return context.get();
        }

        @Override
        public LayoutInflater getInflater() {
            // The fields are read directly at call time, so the wrapper always returns the
            // activity's latest defaults set by setTheme.
            return context.get().defaultStyleInflater;
        }

        @Override
        public AsyncLayoutInflater getAsyncInflater() {
            return context.get().defaultStyleAsyncInflater;
        }

        @Override
        public LayoutInflater createStyledInflater(int themeResId) {
            return context.get().createStyledInflater(themeResId);
        }

        @Override
        public ImgLyContextThemeWrapper createStyledContext(int themeResId) {
            return context.get().createStyledContext(themeResId);
        }
    }

}
