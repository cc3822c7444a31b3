package ly.img.android

import android.content.Context
import android.content.res.Resources

/**
 * The photo editor's access to the host app's context, as [IMGLY] holds it.
 */
object PESDK {
  @JvmStatic
  fun getAppContext(): Context = IMGLY.getAppContext()

  @JvmStatic
  fun getAppResource(): Resources = IMGLY.getAppResource()

  @JvmStatic
  fun getAppSystemService(name: String): Any? = IMGLY.getAppSystemService(name)
}
