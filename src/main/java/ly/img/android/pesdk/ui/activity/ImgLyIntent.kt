package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.app.ActivityCompat
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

/**
 * The intent that starts an editor activity: it carries the editor's [SettingsList], its product
 * and, optionally, the broadcast that receives the result instead of an activity result.
 */
class ImgLyIntent(val intent: Intent) {

  constructor(context: Context, activityClass: Class<out Activity>) : this(Intent(context, activityClass))

  /** The product that the editor runs as, if the host named one. */
  val product: IMGLYProduct?
    get() = intent.getStringExtra(PRODUCT)?.let { IMGLYProduct.valueOf(it) }

  /** The action of the result broadcast, or null to return the result to the starting activity. */
  val broadcastName: String?
    get() = intent.getStringExtra(BROADCAST_NAME)

  /** The permission a receiver of the result broadcast needs, or null for none. */
  val broadcastPermissionName: String?
    get() = intent.getStringExtra(BROADCAST_PERMISSION)

  fun setSettingsList(settingsList: SettingsList) = apply { intent.putExtra(SETTINGS_LIST, settingsList) }

  fun setProduct(product: IMGLYProduct) = apply { intent.putExtra(PRODUCT, product.name) }

  @JvmOverloads
  fun setBroadcastName(name: String?, permission: String? = null) = apply {
    intent.putExtra(BROADCAST_NAME, name)
    intent.putExtra(BROADCAST_PERMISSION, permission)
  }

  /**
   * The settings the editor starts with. Without one in the intent the editor starts from a new
   * list of the intent's product (photo editor if none is named).
   */
  fun internal_getSettingsList(): SettingsList =
    intent.getParcelableExtra(SETTINGS_LIST) ?: SettingsList(product ?: IMGLYProduct.PESDK)

  /** Lets helpers ask for permissions and results on behalf of an activity. */
  class ResultDelegator(private val activity: Activity) {
    val context: Context
      get() = activity

    fun requestPermissions(permissions: Array<String>, requestCode: Int) {
      ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }
  }

  companion object {
    private const val SETTINGS_LIST = "ImgLyIntent.SETTINGS_LIST"
    private const val PRODUCT = "ImgLyIntent.PRODUCT"
    private const val BROADCAST_NAME = "ImgLyIntent.BROADCAST_NAME"
    private const val BROADCAST_PERMISSION = "ImgLyIntent.BROADCAST_PERMISSION"

    @JvmStatic
    fun create(intent: Intent) = ImgLyIntent(intent)
  }
}
