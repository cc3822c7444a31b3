package ly.img.android.pesdk.ui.utils

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

/** Intents that let the user pick media from the gallery. */
object IntentUtils {
    @JvmStatic
    fun getImagePickerIntent(allowMultiple: Boolean): Intent =
        pickerIntent("image/*", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, allowMultiple)

    @JvmStatic
    fun getVideoPickerIntent(allowMultiple: Boolean): Intent =
        pickerIntent("video/*", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, allowMultiple)

    /** Picking several items needs a content chooser; a single item is picked from the media store. */
    private fun pickerIntent(type: String, contentUri: Uri, allowMultiple: Boolean): Intent =
        if (allowMultiple) {
            Intent(Intent.ACTION_GET_CONTENT)
                .setType(type)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        } else {
            Intent(Intent.ACTION_PICK).setDataAndType(contentUri, type)
        }.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(type))
}
