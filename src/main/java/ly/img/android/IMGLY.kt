package ly.img.android

import android.content.Context
import android.content.res.Resources

/**
 * Holds the host app's context for the editor's code. The host app calls [initSDK] once, before it
 * builds a settings list.
 */
object IMGLY {
  private var appContext: Context? = null

  @JvmStatic
  fun initSDK(context: Context) {
    appContext = context.applicationContext ?: context
  }

  @JvmStatic
  fun getAppContext(): Context = appContext ?: throw IllegalStateException("Call IMGLY.initSDK(context) first")

  @JvmStatic
  fun getAppResource(): Resources = getAppContext().resources

  @JvmStatic
  fun getAppSystemService(name: String): Any? = getAppContext().getSystemService(name)
}
