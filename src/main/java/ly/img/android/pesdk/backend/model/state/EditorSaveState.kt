package ly.img.android.pesdk.backend.model.state

import android.app.Activity
import android.content.Context
import android.net.Uri

import java.io.File
import java.io.IOException

import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.R
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperator
import ly.img.android.pesdk.backend.operator.rox.saver.AbstractRoxSaver
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.utils.StorageUtils
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.Trace

/**
 * When you have have executed your changes, you can save them with [saveResult].
 * This will start the save process and returns immediately. The actual saving will happen in a
 * background thread.
 * You can receive a *callback* when the save process is finished. The picture will be saved to the
 * URI you define in this class. The location could also be a public picture directory or a
 * temporary working directory.
 *
 * @see LoadState
 */
class EditorSaveState : ImglyState() {
    /**
     * The uri the result is written to.
     */
    var outputUri: Uri? = null

    /**
     * The Current used Saver
     *
     * @see .setCurrentSaver
     */
    var currentSaver: AbstractRoxSaver? = null

    /**
     * Holds the result of determineExportFormat as a cache. reset() sets it to null so that the
     * next call reads SaveSettings again.
     */
    private var determinedExportFormat: ExportFormat? = ExportFormat.AUTO


    /**
     * [.isInExportMode] will be set true on export-start and
     * will be reset to false on export-done
     *
     * @see .isInExportMode
     */
    @Volatile
    var isInExportMode: Boolean = false

    override fun reset() {
        outputUri = null
        determinedExportFormat = null
    }

    /**
     * Determine the export format depending on the input file path.
     *
     *
     * Use only if the specified export format [SaveSettings.setExportFormat] is ExportFormat.AUTO.
     * Do not call before the backend has loaded a file.
     *
     * @return the determined image format
     */
    fun determineExportFormat(): ExportFormat {
        // With no cached value, the format set in SaveSettings is used as the starting point.
        var exportFormat = determinedExportFormat
        if (exportFormat == null) {
            val saveSettings = getStateModel(SaveSettings::class) as SaveSettings
            exportFormat = saveSettings.exportFormat
        }

        if (exportFormat == ExportFormat.AUTO) {
            val loadState = getStateModel(LoadState::class.java) as LoadState
            // Any source that is not an image, including a broken one, is exported as MP4.
            if (loadState.sourceType != LoadState.SourceType.IMAGE) {
                exportFormat = ExportFormat.VIDEO_MP4
            } else {
                val imageFileFormat = loadState.imageSource?.imageFormat
                        ?: ImageFileFormat.UNSUPPORTED

                when (imageFileFormat) {
                    // GIF maps to PNG, not JPEG, so that its transparency is kept.
                    ImageFileFormat.PNG, ImageFileFormat.GIF -> exportFormat = ExportFormat.IMAGE_PNG
                    ImageFileFormat.JPEG -> exportFormat = ExportFormat.IMAGE_JPEG
                    else -> exportFormat = ExportFormat.IMAGE_JPEG
                }
            }
            val editorShowState = getStateModel(EditorShowState::class) as EditorShowState
            // Transparent output overrides the choices above and forces PNG, because JPEG cannot
            // store alpha.
            if (editorShowState.outputWithTransparency()) {
                exportFormat = ExportFormat.IMAGE_PNG
            }
        }

        // A concrete format is cached here, so repeated calls during one save give the same
        // answer.
        determinedExportFormat = exportFormat
        return exportFormat
    }

    /**
     * Generates an appropriate [.getOutputUri]
     *
     * @param activity  the activity used to generate a gallery uri
     * @param onError a callback if there was an error
     * @param onSuccess a callback
     */
    fun prepareOutputUri(activity: Activity, onError: () -> Unit = {}, onSuccess: () -> Unit) {
        // Clears the previous uri and cached format so the file extension matches the current
        // settings.
        reset()
        val saveSettings = getStateModel(SaveSettings::class) as SaveSettings
        val saveOutputPath = saveSettings.outputType

        when (saveOutputPath) {
            OutputType.TEMP -> {
                val fileExtension = determineExportFormat().getFileExtension()
                try {
                    // The extension is taken from the export format, e.g. ".png", which gives a
                    // file like imgly_123.png in the cache directory.
                    val tempFile = File.createTempFile("imgly_", fileExtension)
                    outputUri = Uri.fromFile(tempFile)
                    onSuccess()
                } catch (e: IOException) {
                    // On failure the stack trace is printed and onError is called; outputUri
                    // stays null.
                    e.printStackTrace()
                    onError()
                }

            }
            OutputType.USER_URI -> {
                outputUri = saveSettings.outputUri
                onSuccess()
            }
            OutputType.GALLERY_URI -> {
                // The uri arrives through a callback. A null uri calls onError and a non-null uri
                // calls onSuccess. If no output name is set, the current time in milliseconds is
                // used as the name.
                StorageUtils.generateGalleryUri(activity,
                        determineExportFormat(),
                        saveSettings.outputFolder
                                ?: "", SaveSettings.convertFileName(saveSettings.outputName
                ?: System.currentTimeMillis().toString())) {
                    outputUri = it
                    if (outputUri==null) onError() else onSuccess()
                }
            }
            else -> {}
        }
    }

    /**
     * Prepares the output uri without an activity.
     * Internal use only
     *
     * @throws IOException if the temporary file can't be created.
     */
    @Deprecated("internal use only")
    @Throws(IOException::class)
    fun prepareOutputHeadless() {
        reset()
        val saveSettings = getStateModel(SaveSettings::class) as SaveSettings
        when (saveSettings.outputType) {
            OutputType.TEMP -> {
                // Unlike prepareOutputUri, an IOException here reaches the caller.
                outputUri = Uri.fromFile(File.createTempFile("imgly_", determineExportFormat().getFileExtension()))
            }
            OutputType.USER_URI -> outputUri = saveSettings.outputUri
            OutputType.GALLERY_URI ->
                outputUri = StorageUtils.generateGalleryUri(IMGLY.getAppContext(), determineExportFormat(),
                        saveSettings.outputFolder ?: "", SaveSettings.convertFileName(saveSettings.outputName
                        ?: System.currentTimeMillis().toString()))
            else -> {
            }
        }
    }

    fun saveResult(callback: OnResultSaved) {
        saveResult(IMGLY.getAppContext(), callback, null)
    }

    /**
     * Call this method when you are ready to have the image saved. This will start the save
     * process and will be called one time when the save process is done.
     * The actual saving will happen in a background thread.
     * The picture will be saved to the URI you define in [.setOutputUri].
     *
     * @param context  the context of the editor activity
     * @param callback The callback that will be called
     */
    fun saveResult(
            context: Context? = IMGLY.getAppContext(),
            callback: (StateHandler, Uri?, Uri?) -> Unit) {
        saveResult(context, object : OnResultSaved {
            override fun resultSaved(stateHandler: StateHandler, inputPath: Uri?, outputPath: Uri?) {
                callback(stateHandler, inputPath, outputPath)
            }
        }, null)
    }

    private var onResultSaved: OnResultSaved? = null

    /**
     * Call this method when you are ready to have the image saved. This will start the save
     * process and will be called one time when the save process is done.
     * The actual saving will happen in a background thread.
     * The picture will be saved to the URI you define in [.setOutputUri].
     *
     * @param context  the context of the editor activity
     * @param callback The callback that will be called
     */
    fun saveResult(
            context: Context?,
            callback: OnResultSaved,
            onResultSaveProgress: ProgressState.OnResultSaveProgress?) {
        // The export flag is set before EXPORT_START is sent, so listeners see the export as
        // already running.
        isInExportMode = true
        dispatchEvent(Event.EXPORT_START)
        val editorShowState = getStateModel(EditorShowState::class.java) as EditorShowState
        val streamingRenderer = editorShowState.currentPreviewDisplay

        // With a live preview, the renderer does the export and the callback is stored until
        // notifyExportDone. Without one, the export runs synchronously on a GL context below.
        if (streamingRenderer != null) {
            onResultSaved = callback

            onResultSaveProgress?.let {
                (getStateModel(ProgressState::class.java) as ProgressState).setOnResultSaveProgressCallback(it)
            }

            streamingRenderer.startExport()
        } else {
            // Cleared so that notifyExportDone does not call the callback a second time; on this
            // path the callback is called directly once rendering ends.
            onResultSaved = null
            ThreadUtils.acquireGlRender()
            GlObject.runWithGlContext(object : Runnable {
                override fun run() {
                    try {
                        // With no handler attached, a fresh StateHandler is built from the held
                        // settings list.
                        val settingsHandler = settingsHandler
                                ?: StateHandler(context, settingsHolder as SettingsList)

                        val loadState = settingsHandler.get(LoadState::class) as LoadState
                        loadState.loadSourceInfo()

                        val editorShowState = settingsHandler.get(EditorShowState::class) as EditorShowState
                        // A fixed 1000 by 1000 preview size is set because no view supplies a real
                        // one.
                        editorShowState.setPreviewSize(0, 0, 1000, 1000)

                        val saverOp = RoxOperator(settingsHandler, true)
                        saverOp.setExportOperations(*exportOperatorClasses)
                        if (onResultSaveProgress != null) {
                            (settingsHandler.get(ProgressState::class) as ProgressState)
                                    .setOnResultSaveProgressCallback(onResultSaveProgress)
                        }
                        (settingsHandler.get(ProgressState::class) as ProgressState).notifyExportStart()
                        Trace.out("Renderer", "start rendering")
                        // Frames are rendered until notifyExportDone clears isInExportMode; the flag
                        // is volatile so this thread sees the change.
                        do {
                            Trace.out("Renderer", "render frame")
                            saverOp.render(false)
                            Trace.out("Renderer", "after render frame")
                        } while (isInExportMode)
                        Trace.out("Renderer", "render done")

                        val loadSettings = settingsHandler.get(LoadSettings::class) as LoadSettings
                        val source = loadSettings.source
                        // The uri is captured before switching threads, so a later reset() does not
                        // change what the callback receives.
                        val outputUri = outputUri

                        ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadRunnable() {
                            override fun run() {
                                callback.resultSaved(settingsHandler, source, outputUri)
                            }
                        })
                    } finally {
                        // The render thread acquired above is released once the export ends,
                        // also when it fails.
                        ThreadUtils.saveReleaseGlRender()
                    }
                }
            })
        }
    }

    /**
     * Before a new export beginn the list of export operations must be add to [RoxOperator.setExportOperations]
     * This method generate this list using the array: *R.array.imgly_operator_export_stack*
     *
     * @return an array of all operations to execute on export
     */
    val exportOperatorClasses: Array<Class<out RoxOperation>>
        get() = ResourceUtils.recursiveClassArrayLoad(R.array.imgly_operator_export_stack, RoxOperation::class.java)

    /**
     * Called when the export is finished.
     *
     * Calls the [OnResultSaved] callback (if set) on the main thread
     * and dispatches [Event.EXPORT_DONE].
     */
    fun notifyExportDone() {
        // The input and output uris are read now, before the flag is cleared and before any later
        // reset.
        if (onResultSaved != null) {
            val handler = stateHandler
            val loadSettings = getStateModel(LoadSettings::class.java) as LoadSettings

            val inputUri = loadSettings.source
            val outputUri = outputUri

            ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadRunnable() {
                override fun run() {
                    onResultSaved?.resultSaved(handler, inputUri, outputUri)
                    // Cleared after the call, so each callback fires at most once.
                    onResultSaved = null
                }
            })
        }
        isInExportMode = false

        val outputUri = outputUri
        val saveSettings = getStateModel(SaveSettings::class) as SaveSettings
        // Gallery uris are marked done only for gallery output with a uri that was actually
        // produced.
        if (saveSettings.outputType == OutputType.GALLERY_URI && outputUri != null) {
            StorageUtils.setGalleryUriDone(outputUri)
        }
        dispatchEvent(Event.EXPORT_DONE)
    }

    /**
     * Marks the export as started in the background.
     */
    fun notifyExportStartedInBackground() {
        isInExportMode = true
        dispatchEvent(Event.EXPORT_START)
        dispatchEvent(Event.EXPORT_START_IN_BACKGROUND)
    }

    object Event {
        private const val CLASS = "EditorSaveState"

        /**
         * This event is received when the export of all modifications in resolution/quality is starting.
         */
        const val EXPORT_START = CLASS + ".EXPORT_START"

        /**
         * This event is received when the export of all modifications in resolution/quality is starting in the background.
         */
        const val EXPORT_START_IN_BACKGROUND = CLASS + ".EXPORT_START_IN_BACKGROUND"

        /**
         * This event is received when the export of all modifications in resolution/quality is done.
         */
        const val EXPORT_DONE = CLASS + ".EXPORT_DONE"
    }

    /**
     * Callback that is called when the result is saved.
     */
    interface OnResultSaved {
        /**
         * @param stateHandler The state handler of the current session
         * @param inputPath  The source image
         * @param outputPath The resulting uri
         */
        fun resultSaved(stateHandler: StateHandler, inputPath: Uri?, outputPath: Uri?)
    }

    /**
     * Check if there was need for an export.
     *
     * @return true if exporting was needed
     */
    fun hasOperations(excludeTrim: Boolean): Boolean {
        // Settings are looked up by class name, so models that are not present in the build are
        // simply skipped. A bitwise or is used, so every check runs.
        var hasOperations = hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.TransformSettings") or
                hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.FilterSettings") or
                hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.FocusSettings") or
                hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings") or
                hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.AudioOverlaySettings") or
                hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.BackgroundRemovalSettings")
        // Video composition counts only for the video product.
        if (getProduct() == IMGLYProduct.VESDK) {
            hasOperations = hasOperations or hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.VideoCompositionSettings")
        }
        // Trim counts unless the caller asks to leave it out.
        if (!excludeTrim) {
            hasOperations = hasOperations or hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.TrimSettings")
        }
        return hasOperations or hasModelNonDefaultValue(LayerListSettings::class.java)
    }
}
