package ly.img.android.pesdk.utils

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.util.TypedValue
import androidx.annotation.ArrayRes
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat
import ly.img.android.PESDK

object ResourceUtils {

  /** The color of the theme attribute [attr] of [context], or [defaultColor] (else black) if it has none. */
  @JvmStatic
  fun getStyledColor(context: Context, @AttrRes attr: Int, defaultColor: Int?): Int {
    val value = TypedValue()
    if (!context.theme.resolveAttribute(attr, value, true)) return defaultColor ?: Color.BLACK
    return when {
      value.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT -> value.data
      value.resourceId != 0 -> ContextCompat.getColor(context, value.resourceId)
      else -> defaultColor ?: Color.BLACK
    }
  }

  /**
   * The classes named in the string array [arrayRes] that are of [type]. An item may name another
   * array (`@array/...`), whose classes are put in its place; names of classes that are not in
   * this build are left out.
   */
  @JvmStatic
  fun <T> recursiveClassArrayLoad(@ArrayRes arrayRes: Int, type: Class<T>): Array<Class<out T>> {
    val result = ArrayList<Class<out T>>()
    collectClasses(arrayRes, type, result)
    @Suppress("UNCHECKED_CAST")
    return result.toArray(arrayOfNulls<Class<out T>>(result.size)) as Array<Class<out T>>
  }

  private fun <T> collectClasses(arrayRes: Int, type: Class<T>, out: MutableList<Class<out T>>) {
    val resources = PESDK.getAppResource()
    val items = resources.obtainTypedArray(arrayRes)
    try {
      for (i in 0 until items.length()) {
        val nested = items.getResourceId(i, 0)
        if (nested != 0 && resources.getResourceTypeName(nested) == "array") {
          collectClasses(nested, type, out)
          continue
        }
        val name = items.getString(i) ?: continue
        try {
          out.add(Class.forName(name).asSubclass(type))
        } catch (e: ClassNotFoundException) {
          Log.i("ResourceUtils", "$name is not in this build")
        }
      }
    } finally {
      items.recycle()
    }
  }
}
