package ly.img.android.pesdk.ui.utils

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import ly.img.android.pesdk.ui.activity.ImgLyIntent

/**
 * Asks for runtime permissions and answers through a [Response] once the user decided; the
 * activity hands its permission results to [onRequestPermissionsResult].
 */
object PermissionRequest {
    @JvmField
    val NEEDED_EXPORT_NOTIFICATION_PERMISSION: Array<String> = arrayOf(Manifest.permission.POST_NOTIFICATIONS)

    interface Response {
        fun permissionGranted()
        fun permissionDenied()
    }

    /** Request codes stay within the 16 bits that an activity accepts. */
    private const val FIRST_REQUEST_CODE = 0x4000
    private var nextRequestCode = FIRST_REQUEST_CODE
    private val pendingResponses = HashMap<Int, Response>()

    /** Answers at once if all permissions are granted already, else asks the user. */
    @JvmStatic
    fun getPermission(delegator: ImgLyIntent.ResultDelegator, permissions: Array<String>, response: Response) {
        val context = delegator.context
        if (permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            response.permissionGranted()
            return
        }
        val requestCode = nextRequestCode
        nextRequestCode = if (requestCode < 0xFFFF) requestCode + 1 else FIRST_REQUEST_CODE
        pendingResponses[requestCode] = response
        delegator.requestPermissions(permissions, requestCode)
    }

    /** Answers the request with this code, if it is one of ours; granted only if all were granted. */
    @JvmStatic
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val response = pendingResponses.remove(requestCode) ?: return
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            response.permissionGranted()
        } else {
            response.permissionDenied()
        }
    }
}
