package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context
import android.content.ContextWrapper
import android.os.Parcel
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance
import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.ui.activity.ImgLyContext

/**
 * Holds every settings and state model of one running editor. It takes over the models of the
 * [SettingsList] it is made from, creates each other model on first use and binds it, and routes
 * the events that the models dispatch to every registered listener through its accessors.
 */
class StateHandler(
  context: Context?,
  val product: IMGLYProduct,
  settingsList: SettingsList
) : SettingsHolderInterface {

  constructor(context: Context?, settingsList: SettingsList) : this(context, settingsList.product, settingsList)

  var context: Context? = context

  private val models = ConcurrentHashMap<Class<*>, Settings<*>>()
  private val eventDispatcher = ImglyEventDispatcher(this)
  private val eventCallbacks = EventCallbackHolder()

  init {
    settingsList.settingsModels.forEach { models[it.javaClass] = it }
    models.values.forEach { bindModel(it) }
  }

  /** A state handler is looked up from a view's context, which wraps the editor's [ImgLyContext]. */
  class StateHandlerNotFoundException : RuntimeException("No StateHandler found in this context")

  /** A callback for events by name; without names it gets every event. */
  fun interface EventCallback {
    fun onStateChanged(event: String, isRevert: Boolean)
  }

  override fun hasFeature(feature: Feature) = product.hasFeature(feature)

  fun clearContext() {
    context = null
  }

  private fun bindModel(model: Settings<*>) {
    model.bindTo(this)
    eventDispatcher.register(model)
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : Settings<*>> getStateModel(modelClass: Class<T>): T {
    models[modelClass]?.let { return it as T }
    return synchronized(models) {
      // A model of a subclass (VideoEditorSaveSettings for SaveSettings) stands for its base.
      (models[modelClass] ?: models.values.firstOrNull { modelClass.isInstance(it) }) as T? ?: modelClass.kotlin.createInstance().also {
        models[modelClass] = it
        bindModel(it)
      }
    }
  }

  fun <T : Settings<*>> getStateModel(modelClass: KClass<T>): T = getStateModel(modelClass.java)

  /** The model of the class named [className] as a [type], or null if that class is not in this build. */
  fun <T> getStateModel(className: String, type: Class<T>): T? =
    findModelClass(className)?.let { type.cast(getStateModel(it)) }

  override fun <T : Settings<*>> getSettingsModel(modelClass: Class<T>): T = getStateModel(modelClass)

  operator fun <T : Settings<*>> get(modelClass: Class<T>): T = getStateModel(modelClass)

  inline fun <reified T : Settings<*>> getState(): T = getStateModel(T::class.java)

  /** A new, unshared model (a layer's settings), made with [arguments] and bound to this handler. */
  fun <T : Settings<*>> createLayerSettingsModel(modelClass: Class<T>, vararg arguments: Any?): T {
    val constructor = modelClass.constructors.first { constructor ->
      constructor.parameterTypes.size == arguments.size && constructor.parameterTypes.zip(arguments).all { (type, argument) ->
        argument == null || type.isInstance(argument)
      }
    }
    @Suppress("UNCHECKED_CAST")
    return (constructor.newInstance(*arguments) as T).also { bindModel(it) }
  }

  fun registerSettingsEventListener(listener: Any) = eventDispatcher.register(listener)

  fun unregisterSettingsEventListener(listener: Any) = eventDispatcher.unregister(listener)

  fun addEventCallback(callback: EventCallback, vararg events: String) {
    eventCallbacks.addCallback(callback, arrayOf(*events))
  }

  fun removeEventCallback(callback: EventCallback) {
    eventCallbacks.removeCallback(callback)
  }

  fun triggerEventCall(event: String, isRevert: Boolean) {
    eventDispatcher.triggerEventCall(event, isRevert)
    eventCallbacks.triggerEventCall(event, isRevert)
  }

  /** True if a settings model holds changes; in single tool mode the tool's own settings count alone. */
  @Suppress("UNUSED_PARAMETER")
  fun hasChanges(isSingleToolMode: Boolean): Boolean = models.values.any { it !is ImglyState && it.hasChanges() }

  /** A copy of the settings as they are now, made through a [Parcel] like the one the editor is restored from. */
  fun createSettingsListDump(): SettingsList {
    val list = SettingsList(product, this)
    val parcel = Parcel.obtain()
    try {
      parcel.writeParcelable(list, 0)
      parcel.setDataPosition(0)
      return parcel.readParcelable(SettingsList::class.java.classLoader)!!
    } finally {
      parcel.recycle()
    }
  }

  val settingsModels: List<Settings<*>>
    get() = models.values.toList()

  fun release() {
    models.values.forEach { eventDispatcher.unregister(it) }
    context = null
  }

  companion object {
    @JvmStatic
    fun findInViewContext(context: Context?): StateHandler {
      var current: Context? = context
      while (current != null) {
        if (current is ImgLyContext) return current.stateHandler
        current = (current as? ContextWrapper)?.baseContext
      }
      throw StateHandlerNotFoundException()
    }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun findModelClass(className: String): Class<out Settings<*>>? = try {
      Class.forName(className) as Class<out Settings<*>>
    } catch (e: ClassNotFoundException) {
      null
    }
  }
}
