package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Environment
import android.os.Parcel
import android.os.Parcelable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Where and how the editor writes its result: the output place ([outputType] with the uri, or the
 * gallery folder and name), the file format and when an export happens at all.
 */
open class SaveSettings(parcel: Parcel? = null) : ImglySettings(parcel) {

  object Event {
    private const val CLASS = "SaveSettings"
    const val OUTPUT_PATH = "$CLASS.OUTPUT_PATH"
    const val EXPORT_FORMAT = "$CLASS.EXPORT_FORMAT"
  }

  var outputType: OutputType by value(OutputType.TEMP, callOnChange = Event.OUTPUT_PATH)
    private set

  var outputUri: Uri? by value(null, callOnChange = Event.OUTPUT_PATH)
    private set

  /** The gallery folder, for [OutputType.GALLERY_URI]. */
  var outputFolder: String? by value(null, callOnChange = Event.OUTPUT_PATH)
    private set

  /** The file name, for [OutputType.GALLERY_URI]; may hold a date pattern, see [convertFileName]. */
  var outputName: String? by value(null, callOnChange = Event.OUTPUT_PATH)
    private set

  /** The format of the result; [ExportFormat.AUTO] follows the source. */
  var exportFormat: ExportFormat by value(ExportFormat.AUTO, callOnChange = Event.EXPORT_FORMAT)

  /** When the editor exports, or only hands back its settings. */
  var outputMode: OutputMode by value(OutputMode.EXPORT_ALWAYS)

  /** The JPEG quality, from 1 to 100. */
  var jpegQuality: Int by value(80)

  override fun hasNonDefaults() = false

  /** Writes the result into a temporary file. */
  open fun setOutputToTemp() {
    outputType = OutputType.TEMP
    outputUri = null
  }

  /** Writes the result to [outputUri]. */
  open fun setOutputToUri(outputUri: Uri?) {
    outputType = OutputType.USER_URI
    this.outputUri = outputUri
  }

  /** Writes the result into the gallery, into [folder] as [name]. */
  @JvmOverloads
  open fun setOutputToGallery(folder: String = Environment.DIRECTORY_DCIM, name: String = "imgly_<yyyy_MM_dd_HH_mm_ss>") {
    outputType = OutputType.GALLERY_URI
    outputFolder = folder
    outputName = name
    outputUri = null
  }

  companion object {
    private val DATE_PATTERN = Regex("<([^>]*)>")

    /** Replaces each `<pattern>` in [name] by the current date formatted with that pattern. */
    @JvmStatic
    fun convertFileName(name: String): String {
      val now = Date()
      return DATE_PATTERN.replace(name) { SimpleDateFormat(it.groupValues[1], Locale.US).format(now) }
    }

    @JvmField
    val CREATOR = object : Parcelable.Creator<SaveSettings> {
      override fun createFromParcel(source: Parcel) = SaveSettings(source)
      override fun newArray(size: Int) = arrayOfNulls<SaveSettings>(size)
    }
  }
}
