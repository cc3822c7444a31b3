package ly.img.android.pesdk.ui.activity;

import android.view.LayoutInflater;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * A context of the running editor: the activity itself or a themed wrapper around it. Views find
 * the editor's state, intent and styled inflaters through it.
 */
public interface ImgLyContext {
    ImgLyIntent getImgLyIntent();

    StateHandler getStateHandler();

    AssetConfig getConfig();

    ImgLyActivity getActivity();

    /** The inflater of the activity's default style. */
    LayoutInflater getInflater();

    AsyncLayoutInflater getAsyncInflater();

    /** An inflater for the theme {@code themeResId}; 0 gives the default style's inflater. */
    LayoutInflater createStyledInflater(int themeResId);

    /** A context for the theme {@code themeResId}; 0 gives the default style's context. */
    ImgLyActivity.ImgLyContextThemeWrapper createStyledContext(int themeResId);
}
