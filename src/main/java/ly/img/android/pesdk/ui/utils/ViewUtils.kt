package ly.img.android.pesdk.ui.utils

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import ly.img.android.pesdk.backend.model.chunk.RectRecycler

object ViewUtils {
    /** Runs [block] for each direct child of a view group; a plain view has none. */
    inline fun View.eachChild(block: (View) -> Unit) {
        if (this is ViewGroup) {
            for (i in 0 until childCount) block(getChildAt(i))
        }
    }

    /** The visible display frame of the view's window, in a recyclable rect from [RectRecycler]. */
    @JvmStatic
    fun obtainScreenVisibleDisplayFrame(view: View): Rect =
        RectRecycler.obtain().also { view.getWindowVisibleDisplayFrame(it) }

    /** The screen y of the view's top edge, without its translation. */
    @JvmStatic
    fun getOriginScreenViewY(view: View): Float {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return location[1] - view.translationY
    }

    @JvmStatic
    fun hideKeyboard(view: View) {
        val inputManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
