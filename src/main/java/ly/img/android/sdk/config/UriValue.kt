package ly.img.android.sdk.config

import android.net.Uri

/** A URI given in the configuration (an asset's file, a thumbnail). */
class UriValue(var uri: Uri? = null)
