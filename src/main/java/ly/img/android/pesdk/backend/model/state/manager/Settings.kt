package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import java.lang.reflect.Field
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.reflect.KClass
import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.constant.RevertStrategy

/**
 * Base of every settings and state model. A model is bound to the holder that created it (a
 * [SettingsList] or a [StateHandler]); it reads other models and dispatches its events through
 * that holder, and it can save and restore its state for the history.
 */
abstract class Settings<E : Enum<*>> : Parcelable, Cloneable, StateHandlerBindable {

  constructor()

  @Suppress("UNUSED_PARAMETER")
  protected constructor(parcel: Parcel?)

  /** Marks a field that the history saves and restores with [strategy]. */
  @Target(AnnotationTarget.FIELD)
  @Retention(AnnotationRetention.RUNTIME)
  annotation class RevertibleField(val strategy: RevertStrategy = RevertStrategy.PRIMITIVE)

  /** The holder this model is bound to. */
  var settingsHolder: SettingsHolderInterface? = null
    private set

  /** The [StateHandler] this model is bound to, or null while it is held by a [SettingsList]. */
  val settingsHandler: StateHandler?
    get() = settingsHolder as? StateHandler

  override var stateHandler: StateHandler
    get() = settingsHandler ?: throw StateHandler.StateHandlerNotFoundException()
    set(value) {
      bindTo(value)
    }

  @get:JvmName("product")
  val product: IMGLYProduct
    get() = when (val holder = settingsHolder) {
      is StateHandler -> holder.product
      is SettingsList -> holder.product
      else -> IMGLYProduct.UNKNOWN
    }

  fun getProduct() = product

  private val callbacks = CopyOnWriteArraySet<EventListenerInterface>()
  private var initState: SaveState? = null

  /**
   * Binds this model to [holder]. The first binding creates it ([onCreate]), and so does the
   * binding to the [StateHandler] that takes it over from a [SettingsList].
   */
  fun bindTo(holder: SettingsHolderInterface) {
    if (holder === settingsHolder) return
    val isFirstBinding = settingsHolder == null
    settingsHolder = holder
    if (isFirstBinding || holder is StateHandler) {
      onCreate()
      saveInitState()
    }
    if (holder is StateHandler) onBind(holder)
  }

  protected open fun onCreate() {}

  open fun onBind(stateHandler: StateHandler) {}

  public override fun clone(): Any = super.clone()

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {}

  /** True if a value differs from its default. */
  open fun hasNonDefaults(): Boolean = false

  /** True if this model holds changes that closing the editor would lose. */
  open fun hasChanges(): Boolean = hasNonDefaults()

  fun hasFeature(feature: Feature): Boolean = settingsHolder?.hasFeature(feature) ?: false

  fun addCallback(listener: EventListenerInterface) {
    callbacks.add(listener)
  }

  fun removeCallback(listener: EventListenerInterface) {
    callbacks.remove(listener)
  }

  /** Calls the direct listeners, then every handler registered for [event]. */
  @JvmOverloads
  open fun dispatchEvent(event: String, revert: Boolean = false) {
    callbacks.forEach { it.onStateChangeEvent(event) }
    settingsHandler?.triggerEventCall(event, revert)
  }

  fun <T : Settings<*>> getStateModel(modelClass: Class<T>): T = requireHolder().getSettingsModel(modelClass)

  fun <T : Settings<*>> getStateModel(modelClass: KClass<T>): T = getStateModel(modelClass.java)

  fun <T : Settings<*>> getSettingsModel(modelClass: Class<T>): T = getStateModel(modelClass)

  fun <T : Settings<*>> getSettingsModel(modelClass: KClass<T>): T = getStateModel(modelClass.java)

  /** The model of the class named [className], or null if that class is not in this build. */
  fun getStateModel(className: String): Settings<*>? = StateHandler.findModelClass(className)?.let { getStateModel(it) }

  /** True if the model of the class named [className] is in this build and differs from its defaults. */
  fun hasModelNonDefaultValue(className: String): Boolean =
    StateHandler.findModelClass(className)?.let { hasModelNonDefaultValue(it) } ?: false

  fun hasModelNonDefaultValue(modelClass: Class<out Settings<*>>): Boolean = getStateModel(modelClass).hasNonDefaults()

  inline fun <reified T : Settings<*>> stateHandlerResolve(): Lazy<T> = lazy { getStateModel(T::class.java) }

  private fun requireHolder() = settingsHolder ?: throw StateHandler.StateHandlerNotFoundException()

  fun createSaveState() = SaveState(this)

  /**
   * Restores [saveState] and dispatches, as reverts, the events of the values that it changed, then
   * the model's STATE_REVERTED.
   */
  fun revertState(saveState: SaveState) {
    saveState.restore(this).forEach { dispatchEvent(it, true) }
    dispatchEvent("${javaClass.simpleName}.STATE_REVERTED", true)
  }

  /** Keeps the current state as the one that [reset] returns to. */
  protected fun saveInitState() {
    initState = createSaveState()
  }

  open fun reset() {
    initState?.let { revertState(it) }
  }

  /**
   * The history dump of one model: its [ImglySettings] values and its [RevertibleField]s, each
   * dumped by its strategy.
   */
  class SaveState(settings: Settings<*>) {
    private val valueDump: List<Any?> = (settings as? ImglySettings)?.values?.map { it.createDump() } ?: emptyList()
    private val fieldDump: List<Any?> = revertibleFields(settings.javaClass).map { (field, strategy) ->
      createDumpByStrategy(field.get(settings), strategy)
    }

    internal fun restore(settings: Settings<*>): Set<String> {
      val events = LinkedHashSet<String>()
      (settings as? ImglySettings)?.values?.forEachIndexed { index, value ->
        val before = value.createDump()
        value.restoreDump(valueDump[index])
        if (value is ImglySettings.ValueImp<*> && before != value.createDump()) events.addAll(value.callOnChange)
      }
      revertibleFields(settings.javaClass).forEachIndexed { index, (field, strategy) ->
        val dump = fieldDump[index]
        when (strategy) {
          RevertStrategy.NONE -> Unit
          RevertStrategy.SETTINGS_LIST_REVERT -> @Suppress("UNCHECKED_CAST") (field.get(settings) as MutableList<Settings<*>>).apply {
            clear()
            (dump as List<*>).forEach {
              it as SettingsListHistoryItem
              it.revertState()
              add(it.layerSettings)
            }
          }
          RevertStrategy.REVERTIBLE_INTERFACE -> (field.get(settings) as? Revertible)?.revertState(dump)
          else -> field.set(settings, unwrapDumpByStrategy(dump, strategy))
        }
      }
      return events
    }

    override fun equals(other: Any?) = other is SaveState && valueDump == other.valueDump && fieldDump == other.fieldDump

    override fun hashCode() = valueDump.hashCode() * 31 + fieldDump.hashCode()

    /** One layer of a layer list together with its own dump. */
    class SettingsListHistoryItem(val layerSettings: Settings<*>) {
      private val saveState = layerSettings.createSaveState()

      fun revertState() = layerSettings.revertState(saveState)

      override fun equals(other: Any?) =
        other is SettingsListHistoryItem && layerSettings === other.layerSettings && saveState == other.saveState

      override fun hashCode() = System.identityHashCode(layerSettings) * 31 + saveState.hashCode()
    }

    companion object {
      private fun revertibleFields(type: Class<*>): List<Pair<Field, RevertStrategy>> =
        generateSequence(type) { it.superclass }.flatMap { it.declaredFields.asSequence() }.mapNotNull { field ->
          field.getAnnotation(RevertibleField::class.java)?.let {
            field.isAccessible = true
            field to it.strategy
          }
        }.toList()

      @JvmStatic
      fun createDumpByStrategy(value: Any?, strategy: RevertStrategy): Any? = when (strategy) {
        RevertStrategy.NONE -> null
        RevertStrategy.PRIMITIVE -> value
        RevertStrategy.CLONE_REVERT -> value?.let { if (it is Cloneable) it.javaClass.getMethod("clone").invoke(it) else it }
        RevertStrategy.SETTINGS_LIST_REVERT -> (value as List<*>).map { SettingsListHistoryItem(it as Settings<*>) }
        RevertStrategy.REVERTIBLE_INTERFACE -> (value as? Revertible)?.createSaveState()
      }

      @JvmStatic
      fun unwrapDumpByStrategy(dump: Any?, strategy: RevertStrategy): Any? = when (strategy) {
        RevertStrategy.CLONE_REVERT -> dump?.let { if (it is Cloneable) it.javaClass.getMethod("clone").invoke(it) else it }
        else -> dump
      }
    }
  }
}
