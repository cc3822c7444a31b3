package ly.img.android.pesdk.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.core.app.ActivityCompat
import java.util.concurrent.TimeUnit
import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.AndroidConfiguration
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.SmartStickerConfig
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.headless.RenderServiceDispatcher
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.model.state.UIConfigScreenOrientation
import ly.img.android.pesdk.ui.model.state.UiConfigAspect
import ly.img.android.pesdk.ui.model.state.UiConfigComposition
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
import ly.img.android.pesdk.ui.model.state.UiConfigTheme
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.utils.PermissionRequest
import ly.img.android.pesdk.ui.widgets.ConfirmPopupView
import ly.img.android.pesdk.ui.widgets.ErrorPopupView
import ly.img.android.pesdk.utils.OrientationSensor
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TimeUtils

/**
 * Activity that hosts the editor UI.
 *
 * Subclasses can provide their own layout via [layoutResource].
 */
@Suppress("SpellCheckingInspection")
open class EditorActivity : ImgLyActivity() {

  private val startExportRunnable: ThreadUtils.SequencedThreadRunnable =
    object : ThreadUtils.SequencedThreadRunnable("startExport${System.identityHashCode(null)}") {
      override fun run() {
        internalStartExport(stateHandler)
      }
    }

  /**
   * The layout R resource to load.
   *
   * Can be overridden to use a custom layout.
   */
  @LayoutRes
  protected open var layoutResource = R.layout.imgly_activity_photo_editor

  private lateinit var rootView: View
  private lateinit var menuState: UiStateMenu

  /**
   * Load the content view that should be displayed
   */
  open fun loadContentView() {
    setTheme(stateHandler[UiConfigTheme::class].theme)
    stateHandler[LayerListSettings::class].initBackground()
    setContentView(layoutResource)
    // Custom layouts without a rootView id fall back to the window decor view, so popups always
    // have an anchor.
    rootView = findViewById(R.id.rootView) ?: window.decorView

    menuState = stateHandler[UiStateMenu::class]
    stateHandler.registerSettingsEventListener(this)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The state handler is read before setScreenOrientation and super.onCreate, since both depend
    // on the restored settings.
    readStateHandler(savedInstanceState)
    setScreenOrientation()
    super.onCreate(savedInstanceState)
    loadContentView()

    // A non-null last non-configuration instance means the activity was recreated after a
    // configuration change, so the ready event fires only on the first creation.
    if (lastCustomNonConfigurationInstance == null) {
      stateHandler[EditorShowState::class].callReady()
    }
  }

  /**
   * Show a loading error dialog to the user.
   */
  open fun showLoadingErrorDialogIfNecessary() {
    ErrorPopupView(this)
      .setListener {
        if (it) closeEditor()
      }
      .show(
        getString(R.string.pesdk_editor_title_somethingWentWrongAlert),
        getString(R.string.pesdk_editor_text_somethingWentWrongAlert),
        rootView,
      )
  }

  /**
   * Call this if the source info is ready. Normally this will check if the video is supported
   */
  open fun onSourceInfoReady() {
    showContentToShortError(true)
  }

  /**
   * Shows an error screen if the source is a video and if its to short.
   *
   * @param closeEditor normally it is good to call of the editor after the closing. But in some cases is important
   * to know if there where a problem, but the user should be still in the view after the alert closes.
   * @return true if an error has been shown, false otherwise.
   */
  open fun showContentToShortError(closeEditor: Boolean): Boolean {
    // Only VESDK with a supported source checks the length. An unsupported source is left to the
    // loading error path.
    if (product == IMGLYProduct.VESDK &&
      !stateHandler[LoadState::class].isSourceTypeUnsupported
    ) {
      val trimSettings = stateHandler[TrimSettings::class]
      if (stateHandler[VideoState::class].durationInNano < trimSettings.minimalVideoLengthInNanoseconds) {
        // No error is shown if more clips can be added with the composition tool
        val canAddClips = try {
          val addClipsConfig = stateHandler[UiConfigComposition::class]
          stateHandler.hasFeature(Feature.COMPOSITION) && addClipsConfig.allowAddVideoClips
        } catch (ignore: NoClassDefFoundError) {
          false
        }
        if (!canAddClips) {
          ErrorPopupView(this)
            .setListener {
              if (it && closeEditor) closeEditor()
            }
            .show(
              getString(R.string.pesdk_editor_title_videoTooShortAlert),
              getString(
                R.string.pesdk_editor_text_videoTooShortAlert,
                TimeUtils.convertDurationInText(
                  trimSettings.minimalVideoLengthInNanoseconds,
                  TimeUnit.NANOSECONDS,
                ),
              ),
              rootView,
            )
          // The return value is true only when the popup was actually shown.
          return true
        }
      }
    }
    return false
  }

  private fun closeEditor() {
    val loadSettings = stateHandler[LoadSettings::class]
    val builder = EditorSDKResult.Builder(EditorSDKResult.Status.CANCELED)
      .apply {
        setProduct(stateHandler.product)
        setSourceUri(loadSettings.source)
        setSettingsList(stateHandler.createSettingsListDump())
      }
    // The settings list dump is taken before release, because release may clear the state it
    // reads.
    stateHandler.release()
    setResult(builder)
    finish()
  }

  /**
   * Set the result for the connected activity
   *
   * @param result to generate the result from
   */
  open fun setResult(result: EditorSDKResult.Builder) {
    // A broadcast result replaces the activity result entirely. Statuses other than the three
    // listed set no activity result.
    if (resultBroadcastAction != null) {
      val intent = result.intent
      intent.action = resultBroadcastAction
      sendBroadcast(intent, resultBroadcastPermission)
    } else {
      when (result.status) {
        EditorSDKResult.Status.CANCELED ->
          setResult(Activity.RESULT_CANCELED, result.intent)

        EditorSDKResult.Status.EXPORT_DONE,
        EditorSDKResult.Status.DONE_WITHOUT_EXPORT,
        ->
          setResult(Activity.RESULT_OK, result.intent)

        else -> {}
      }
    }
  }

  /**
   * The force tools are tools that should directly open if the editor starts:
   * the trim tool, the transform tool and the configured initial tool.
   */
  private val initialTools: List<String> by lazy {
    val list = ArrayList<String>()
    val activity = this@EditorActivity

    try {
      if (activity.stateHandler.hasFeature(Feature.TRIM)) {
        // The tool name is resolved lazily, only if a trim mode actually adds it. It is never
        // null, so the safe call always adds it.
        val tool by lazy<String?> {
          if (activity.stateHandler.hasFeature(Feature.COMPOSITION)) "imgly_tool_composition" else "imgly_tool_trim"
        }
        val trimSettings = activity.stateHandler[TrimSettings::class]
        when (trimSettings.forceTrimMode) {
          TrimSettings.ForceTrim.ALWAYS -> tool?.let(list::add)
          TrimSettings.ForceTrim.IF_NEEDED -> {
            val videoState = activity.stateHandler[VideoState::class]
            val maxLength = trimSettings.maximumVideoLengthInNanoseconds

            // Under IF_NEEDED, trim opens only when the video is longer than the maximum length.
            // Exactly equal does not force it.
            if (videoState.durationInNano > maxLength) {
              tool?.let(list::add)
            }
          }
          else -> Unit
        }
      }
    } catch (ignore: NoClassDefFoundError) {
      // TRIM was not compiled
    }

    try {
      if (activity.stateHandler.hasFeature(Feature.TRANSFORM)) {
        when (activity.stateHandler[UiConfigAspect::class].forceCropMode) {
          UiConfigAspect.ForceCrop.SHOW_TOOL_ALWAYS -> list += UiConfigMainMenu.TRANSFORM_TOOL_ID
          UiConfigAspect.ForceCrop.SHOW_TOOL_WHEN_CROP_UNMATCHED -> {
            val transformSettings = activity.stateHandler.get(TransformSettings::class.java)
            if (transformSettings.needForceCrop()) {
              list += UiConfigMainMenu.TRANSFORM_TOOL_ID
            }
          }
          else -> Unit
        }
      }
    } catch (ignore: NoClassDefFoundError) {
      // TRANSFORM was not compiled
    }

    // Order matters: trim or composition first, then transform, then the configured initial tool.
    // openForceTool walks this list in sequence.
    stateHandler[UiConfigMainMenu::class]
      .initialTool
      ?.let(list::add)

    list
  }
  private var initialToolRound = 0

  /**
   * This function is called to open a tool, if the init panel is shown.
   * It's also getting invoked each time if one of the tools get closed with the cancel button.
   * So this method can be overwritten, if the switching between bottom and top panel should
   * not be possible inside the app.
   */
  @Suppress("IfThenToElvis")
  protected open fun openForceTool() {
    with(stateHandler[UiConfigMainMenu::class]) {
      // if a single tool is set in solo mode nothing should happen
      if (isInSingleToolMode) return
    }

    // Each call opens the next tool and advances the round. After the list is exhausted, calls do
    // nothing, so cancelling a forced tool opens the following one.
    this.initialTools.getOrNull(initialToolRound)
      ?.let {
        menuState.openMainTool(it)
        initialToolRound++
      }
  }

  /**
   * This method is called every time if the bottom bar main menu is shown.
   * Can be overwritten to handle the top panel in a special case.
   * @param layerListSettings
   */
  protected open fun onEnterMainMenu(layerListSettings: LayerListSettings) {
    with(stateHandler[UiConfigMainMenu::class]) {
      // if a single tool is set in solo mode nothing should happen
      if (isInSingleToolMode) return
    }

    // Returning to the main menu clears the layer selection, except in single tool mode.
    layerListSettings.selected = null
  }

  /**
   * Overwrite this method to change the accept click behaviour.
   */
  protected open fun onAcceptClicked() {
    menuState.goBackwards(false)
  }

  /**
   * Overwrite this method to change the cancel click behaviour.
   */
  protected open fun onCancelClicked() {
    menuState.goBackwards(true)
  }

  /**
   * Overwrite this method to change the click behaviour in the bottom bar menu.
   */
  protected open fun onCloseClicked() {
    val hasSingleTool: Boolean = with(stateHandler[UiConfigMainMenu::class]) {
      isInSingleToolMode
    }
    // In single tool mode, hasChanges receives true. A confirmation is shown only when there are
    // changes to lose.
    if (stateHandler.hasChanges(hasSingleTool)) {
      val isVesdk = product == IMGLYProduct.VESDK

      ConfirmPopupView(this)
        .setListener { result ->
          if (result) closeEditor()
        }
        .show(
          rootView,
          message = getString(
            if (isVesdk)
              R.string.pesdk_editor_text_closeVideoEditorAlert
            else
              R.string.pesdk_editor_text_closeImageEditorAlert,
          ),
        )
    } else {
      closeEditor()
    }
  }

  /**
   * Set the screen orientation depending on it is set in the manifest file.
   */
  protected open fun setScreenOrientation() {
    val uiConfig = stateHandler[UIConfigScreenOrientation::class]
    val orientation = uiConfig.mode
    // The manifest orientation is captured only once, before this method changes
    // requestedOrientation; later calls would otherwise read back the value set here and mistake
    // it for the manifest value.
    if (uiConfig.manifestValue == null) {
      uiConfig.manifestValue = requestedOrientation
      val manifestValue = uiConfig.manifestValue
      // The error is thrown only when the manifest fixes an orientation, the settings do not defer
      // to the manifest, and the two values differ.
      if (manifestValue != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED && orientation != UIConfigScreenOrientation.Mode.MANIFEST &&
              manifestValue != orientation.activityInfoId) {
        throw RuntimeException("You have specified an orientation in the manifest, " +
                "that differs the value in the settings. Please remove the orientation from the manifest")
      }
    }

    val newOrientation = when (orientation) {
      UIConfigScreenOrientation.Mode.MANIFEST -> uiConfig.manifestValue ?: requestedOrientation
      else -> orientation.activityInfoId
    }

    // requestedOrientation is assigned only when it changes, so an unchanged value does not
    // trigger a needless orientation request.
    if (newOrientation != requestedOrientation) {
      requestedOrientation = newOrientation
    }
  }

  /**
   * Called when the export rendering starts; closes this activity.
   */
  protected open fun onExportRenderingStarts() {
    finish()
  }

  internal fun internalStartExport(stateHandler: StateHandler) {
    val saveState = stateHandler[EditorSaveState::class]
    var needExport = false

    // With a broadcast action set, the output mode is ignored and the export path below always
    // runs. Without one, onExportStart is called and the output mode decides.
    if (resultBroadcastAction == null) {
      // Without a result broadcast the output mode decides if an export is needed
      onExportStart(stateHandler)
      val saveSettings = stateHandler[SaveSettings::class]
      when (saveSettings.outputMode) {
        OutputMode.EXPORT_ALWAYS -> {
          needExport = true
        }
        OutputMode.EXPORT_ONLY_SETTINGS_LIST -> {
          needExport = false
        }
        OutputMode.EXPORT_IF_NECESSARY -> {
          needExport = saveState.hasOperations(false)
        }
      }
      // When no export is needed, the source URI is returned as both input and result, and
      // hasExported is false.
      if (!needExport) {
        val source = stateHandler[LoadSettings::class].source
        onResultReady(source, source, false)
      }
    }

    // start export if flag was set
    if (resultBroadcastAction != null || needExport) {
      saveState.prepareOutputUri(
        this,
        { exportUriError() },
        {
          // From Android 13 onward the export may post a notification, so permission is asked
          // first. The export continues whether the permission is granted or denied.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            AndroidConfiguration.askNotificationPermission
          ) {
            PermissionRequest.getPermission(
              ImgLyIntent.ResultDelegator(this),
              PermissionRequest.NEEDED_EXPORT_NOTIFICATION_PERMISSION,
              object : PermissionRequest.Response {
                override fun permissionGranted() {
                  internalStartExport(saveState, needExport)
                }

                override fun permissionDenied() {
                  internalStartExport(saveState, needExport)
                }
              },
            )
          } else {
            internalStartExport(saveState, needExport)
          }
        },
      )
    }
  }

  /**
   * Starts the export of the rendered image/video to an Uri
   *
   * @param saveState the save state object
   * @param needExport false if no export should be done, only the result return
   */
  internal fun internalStartExport(saveState: EditorSaveState, needExport: Boolean) {
    // The dispatcher is started on every path, even when needExport is false. The local saveResult
    // call and progress notification run only when an export is needed.
    RenderServiceDispatcher.startExport(this, stateHandler, resultBroadcastAction, resultBroadcastPermission)

    if (needExport) {
      stateHandler[ProgressState::class].notifyExportStart()
      saveState.saveResult(this) { _, inputUri, resultUri ->
        onResultReady(inputUri, resultUri, true)
      }
    }
  }

  /**
   * Called if the output Uri could not be prepared, for example because write access was denied.
   */
  protected open fun exportUriError() {
    setScreenOrientation()
    // If a rationale can be shown, a toast is enough. Otherwise the user has likely denied the
    // permission permanently, so the app settings screen is offered instead.
    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      Toast.makeText(this, getString(R.string.pesdk_editor_write_permission_denied), Toast.LENGTH_LONG).show()
    } else {
      val result = ConfirmPopupView(this)
        .setListener {
          if (it) {
            val intent = Intent()
            intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", packageName, null)
            startActivity(intent)
          }
        }

      result.show(
        rootView,
        getString(R.string.pesdk_editor_goto_settings_title),
        getString(R.string.pesdk_editor_goto_settings_message),
        getString(R.string.pesdk_editor_goto_settings_ok),
        getString(R.string.pesdk_editor_goto_settings_cancel),
      )
    }
  }

  protected open fun onSaveClicked() {
    // A NoClassDefFoundError from an optional feature class aborts the save silently, leaving the
    // orientation unchanged if the check failed.
    try {
      if (checkIfExportCanStart()) {
        // The orientation is locked before export, so a rotation during the export does not
        // recreate the activity. exportUriError calls setScreenOrientation to restore it.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        // The export runs on a worker thread as a sequenced runnable, so repeated save clicks
        // queue on the same task instead of running in parallel.
        ThreadUtils.getWorker().addTask(startExportRunnable)
      }
    } catch (ignore: NoClassDefFoundError) {
      // Optional classes are not available
    }
  }

  /**
   * Checks if the current trimmed length is long enough to be exported.
   * If not an info dialog will be shown.
   *
   * @return Returns true if the export can proceed otherwise false.
   */
  private fun checkIfExportCanStart(): Boolean {
    if (stateHandler[LoadState::class].sourceType == LoadState.SourceType.VIDEO) {
      val settings = stateHandler[TrimSettings::class]
      // The trimmed duration is compared here, not the full video duration used in
      // showContentToShortError.
      if (settings.trimDurationInNanoseconds < settings.minimalVideoLengthInNanoseconds) {
        // Otherwise offer to open the composition tool
        return if (!showContentToShortError(false)) {
          ConfirmPopupView(this)
            .setListener { result ->
              if (result) menuState.openMainTool("imgly_tool_composition")
            }
            .show(
              rootView,
              getString(R.string.pesdk_editor_title_compositionTooShort),
              getString(
                R.string.pesdk_editor_text_compositionTooShort,
                TimeUtils.convertDurationInText(settings.minimalVideoLengthInNanoseconds, TimeUnit.NANOSECONDS),
              ),
              getString(R.string.pesdk_editor_compositionToShort_ok),
              getString(R.string.pesdk_editor_compositionToShort_cancel),
            )
          false
        } else {
          // Return false to catch the unsupported element.
          false
        }
      }
    }
    return true
  }

  override fun onBackPressed() {
    // An open confirm popup consumes the back press first.
    if (ConfirmPopupView.onBackPressed(rootView)) return
    // On the ground tool, back acts as close. In other tools it cancels if the tool allows it and
    // accepts otherwise.
    if (menuState.currentPanelData.id == menuState.groundToolId) {
      menuState.notifyCloseClicked()
    } else {
      if (menuState.currentTool.isCancelable) {
        menuState.notifyCancelClicked()
      } else {
        menuState.notifyAcceptClicked()
      }
    }
  }

  override fun onResume() {
    super.onResume()
    // Background encoding is acquired here and released in onPause, so the two calls stay paired
    // across the visible lifetime.
    RoxSaveOperation.acquireLowPriorityBackgroundEncoding()

    try {
      // Starting the sticker provider is optional. A missing class or any failure is ignored so
      // that resuming is never blocked.
      stateHandler[SmartStickerConfig::class].startProvider()
    } catch (ignore: NoClassDefFoundError) {
      // Sticker was not compiled
    } catch (ignore: Exception) {
      // Provider could not be started.
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    PermissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }

  override fun onPause() {
    super.onPause()

    try {
      stateHandler[SmartStickerConfig::class].stopProvider()
    } catch (ignore: NoClassDefFoundError) {
      // Sticker was not compiled
    } catch (ignore: Exception) {
      // Provider could not be stopped.
    }

    RoxSaveOperation.releaseLowPriorityBackgroundEncoding()
    // The orientation sensor is stopped whenever the activity pauses.
    OrientationSensor.getInstance().stop()
  }

  /**
   * Called when the result of the editor is ready.
   */
  open fun onResultReady(inputUri: Uri?, resultUri: Uri?, hasExported: Boolean) {
    // The runnable is invoked directly. The settings dump and result are built before finish. The
    // result is set only if onExportDone returns true, but the activity finishes either way.
    object : ThreadUtils.SequencedThreadRunnable("OnResultSaving${System.identityHashCode(null)}") {
      override fun run() {
        val builder = EditorSDKResult.Builder(
          if (hasExported) EditorSDKResult.Status.EXPORT_DONE else EditorSDKResult.Status.DONE_WITHOUT_EXPORT,
        ).apply {
          setProduct(stateHandler.product)
          setSourceUri(inputUri)
          setResultUri(resultUri)
          setSettingsList(stateHandler.createSettingsListDump())
        }
        if (onExportDone(builder.build())) {
          setResult(builder)
        }
        finish()
      }
    }.invoke()
  }

  /**
   * This method is called after an export has been done.
   * Override this method to change how the result should be handled.
   *
   * @param result as EditorSDKResult to return
   * @return true by default
   */
  open fun onExportDone(result: EditorSDKResult): Boolean {
    return true
  }

  /**
   * This gets called if the export is started.
   *
   * @param stateHandler which export it
   */
  open fun onExportStart(stateHandler: StateHandler) {

  }

  override fun onDestroy() {
    // The listener is unregistered before super.onDestroy, matching the registration in
    // loadContentView.
    stateHandler.unregisterSettingsEventListener(this)
    super.onDestroy()
  }
}
