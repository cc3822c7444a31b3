package ly.img.android.pesdk.backend.model

import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

/**
 * The result that the editor hands back to the app that started it, carried in an [Intent]:
 * how the editor was left, the source and result uris and the settings it ended with.
 */
class EditorSDKResult(val intent: Intent) : Parcelable {

  /** How the editor was left. */
  enum class Status {
    CANCELED,
    EXPORT_STARTED,
    EXPORT_DONE,
    DONE_WITHOUT_EXPORT
  }

  val status: Status
    get() = intent.getStringExtra(STATUS)?.let { Status.valueOf(it) } ?: Status.CANCELED

  val product: IMGLYProduct?
    get() = intent.getStringExtra(PRODUCT)?.let { IMGLYProduct.valueOf(it) }

  val sourceUri: Uri?
    get() = intent.getParcelableExtra(SOURCE_URI)

  val resultUri: Uri?
    get() = intent.getParcelableExtra(RESULT_URI)

  val settingsList: SettingsList?
    get() = intent.getParcelableExtra(SETTINGS_LIST)

  private constructor(parcel: Parcel) : this(parcel.readParcelable<Intent>(Intent::class.java.classLoader)!!)

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeParcelable(intent, flags)
  }

  override fun describeContents() = 0

  /** Writes a result into a new [Intent]. */
  class Builder(val status: Status) {
    val intent = Intent().putExtra(STATUS, status.name)

    fun setProduct(product: IMGLYProduct) = apply { intent.putExtra(PRODUCT, product.name) }

    fun setSourceUri(uri: Uri?) = apply { intent.putExtra(SOURCE_URI, uri) }

    fun setResultUri(uri: Uri?) = apply { intent.putExtra(RESULT_URI, uri) }

    fun setSettingsList(settingsList: SettingsList) = apply { intent.putExtra(SETTINGS_LIST, settingsList) }

    fun build() = EditorSDKResult(Intent(intent))
  }

  companion object {
    private const val STATUS = "EditorSDKResult.STATUS"
    private const val PRODUCT = "EditorSDKResult.PRODUCT"
    private const val SOURCE_URI = "EditorSDKResult.SOURCE_URI"
    private const val RESULT_URI = "EditorSDKResult.RESULT_URI"
    private const val SETTINGS_LIST = "EditorSDKResult.SETTINGS_LIST"

    @JvmField
    val CREATOR = object : Parcelable.Creator<EditorSDKResult> {
      override fun createFromParcel(source: Parcel) = EditorSDKResult(source)
      override fun newArray(size: Int) = arrayOfNulls<EditorSDKResult>(size)
    }
  }
}
