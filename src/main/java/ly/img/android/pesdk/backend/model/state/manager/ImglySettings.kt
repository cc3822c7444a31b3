/*
 * Keeps a list of property delegates for a settings object and carries their values through
 * parcels, undo dumps and licence locks. Each delegate made by value() adds itself to values in
 * declaration order, and that index is the key for every later step. writeToParcel writes one
 * ParcelValue per index, the parcel constructor buffers them in parcelCache, and each delegate
 * takes its own entry when it registers. Until onCreate runs, every delegate is UNINITIALIZED, so
 * reads and writes skip the licence checks. createValueDump and restoreValueDump pair up by the
 * same index.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import kotlin.reflect.KProperty
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.kotlin_extension.KParcelable
import ly.img.android.pesdk.kotlin_extension.getInstantiableClass
import ly.img.android.pesdk.kotlin_extension.readSomething
import ly.img.android.pesdk.kotlin_extension.writeSomething

/**
 * Base class for settings that declare their properties as [Value] delegates,
 * which can be written to a parcel, dumped and restored.
 */
abstract class ImglySettings : ly.img.android.pesdk.backend.model.state.manager.Settings<Enum<*>> {

    /**
     * Plain construction starts with an empty values list and an empty parcelCache; delegates fill
     * values as the subclass initializes them.
     */
    constructor() : super()
    // Needed only for parcel
    protected constructor(parcel: Parcel?) : super(parcel) {
        if (parcel != null) {
            val classLoader: ClassLoader? = ParcelValue::class.java.classLoader
            // The count is the values.size written by writeToParcel, so the buffered entries line
            // up by index with the delegates the subclass declares in the same order.
            val valueCount: Int = parcel.readInt()
            for (i: Int in 0 .. valueCount - 1) {
                parcelCache.add(parcel.readParcelable<ParcelValue>(classLoader))
            }
            // Only values registered before this body runs are filled here; delegates declared by
            // a subclass are created after this constructor returns and take their entry from
            // parcelCache in ValueImp's init instead.
            values.forEachIndexed { index: Int, value: Value<*> ->
                value.readFrom(parcelCache[index]!!)
                // Releases the entry once it has been read; delegates that register later only
                // read indexes beyond this one.
                parcelCache[index] = null
            }
        }
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super<Settings>.clone()
    }

    /**
     * Licence state of one ValueImp: UNINITIALIZED until init runs, then UNLOCKED or LOCKED
     * according to isAllowedWithLicensed(feature).
     */
    private enum class LockState {
        UNLOCKED,
        LOCKED,
        UNINITIALIZED
    }

    /**
     * A property of [ImglySettings] with a default value, a licence lock state
     * and support for dumps and parcels.
     */
    interface Value<T> {
        /**
         * Class used to write and read the value in a parcel; null means the value is not restored
         * and keeps its initial value after unparcelling.
         */
        val persistentClass: Class<*>?

        fun getValue(): T

        operator fun getValue(thisRef: Settings<*>, property: KProperty<*>): T

        operator fun setValue(thisRef: Settings<*>, property: KProperty<*>, value: T)

        fun isDirty(): Boolean
        fun init()
        /**
         * When false, isDirty never reports this value as changed.
         */
        val isHasChangesMarker: Boolean

        /**
         * Returns a snapshot that restoreDump accepts back; restoreValueDump matches them by
         * index.
         */
        fun createDump(): Any?

        fun restoreDump(value: Any?): Boolean
        @Suppress("EXPOSED_PARAMETER_TYPE")
        fun readFrom(parcelCache: ParcelValue)
    }

    /**
     * Parcel form of one Value: the persistent class, followed by the value written by
     * writeSomething for that class.
     */
    protected class ParcelValue : KParcelable {
        constructor(value: Value<*>) {
            this.persistentClass = value.persistentClass
            // A non-persistent value travels as null, next to a null class.
            this.value = if (persistentClass != null) value.getValue() else null
        }

        private val persistentClass: Class<*>?
        val value: Any?

        companion object {
            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<ParcelValue> = object : Parcelable.Creator<ParcelValue> {
                override fun newArray(size: Int): Array<ParcelValue?> = arrayOfNulls(size)
                override fun createFromParcel(parcel: Parcel): ParcelValue = ParcelValue(parcel)
            }
        }

        constructor(parcel: Parcel) {
            this.persistentClass = parcel.readSerializable() as? Class<*>
            // The read order, class first and then value, must match writeToParcel below.
            this.value = parcel.readSomething(persistentClass)
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeSerializable(persistentClass)
            dest.writeSomething(value, persistentClass)
        }
    }

    /**
     * An Value implementation to create get and set Value of [Settings].
     */
    inner class ValueImp<T> constructor(
        value: T,
        override val persistentClass: Class<*>? = value?.let { it::class.java },
        val revertStrategy: RevertStrategy = RevertStrategy.PRIMITIVE,
        override val isHasChangesMarker: Boolean = true,
        @Suppress("ArrayInDataClass")
        val callOnChange: Array<String> = arrayOf(),
        val feature: Feature? = null,
        val beforeDump: (() -> Unit)? = null,
        val afterDump: (() -> Unit)? = null,
        val beforeRevert: (() -> Unit)? = null,
        val afterRevert: (() -> Unit)? = null
    ) : Value<T> {
        // Current value; while LOCKED the delegate getter returns defaultValue instead.
        private var value: T = value
        // Starts equal to the initial value; isDirty compares against it and a LOCKED getter
        // returns it.
        var defaultValue: T = value

        init {
            val trueIndex: Int = values.size
            // trueIndex is this delegate's position in values, so it picks the parcel entry
            // written for it; without a parcel, parcelCache is empty and getOrNull yields null.
            parcelCache.getOrNull(trueIndex)?.let {
                this.readFrom(it)
                // values.size still equals trueIndex here, because the add happens on the next
                // line.
                parcelCache[values.size] = null
            }
            this@ImglySettings.values.add(this)
            // Once any value with a strategy other than NONE registers, the flag stays true;
            // nothing resets it.
            hasRevertibleValues = hasRevertibleValues || revertStrategy != RevertStrategy.NONE
        }

        override fun isDirty(): Boolean {
            return when (state) {
                LockState.UNINITIALIZED, LockState.LOCKED -> false
                // Example: defaultValue 0 and value 3 gives true; setting the value back to 0
                // gives false again.
                LockState.UNLOCKED -> isHasChangesMarker && defaultValue != getValue()
            }
        }

        override fun getValue(): T = value

        fun setValue(value: T) {
            this.value = value
        }

        override fun init() {
            if (isAllowedWithLicensed(feature)) {
                state = LockState.UNLOCKED
            } else {
                // A locked value has its content set to null, but the delegate getter then returns
                // defaultValue, so callers see the default rather than null.
                @Suppress("UNCHECKED_CAST")
                setValue(null as T)
                state = LockState.LOCKED
            }
        }

        override fun getValue(thisRef: Settings<*>, property: KProperty<*>): T {
            // UNINITIALIZED reads the stored value, so subclass code can use values before
            // onCreate.
            return if (state == LockState.UNLOCKED || state == LockState.UNINITIALIZED) getValue() else defaultValue
        }

        // Declared after the init block, which only calls readFrom and setValue and never reads
        // state.
        private var state: LockState = LockState.UNINITIALIZED

        override fun createDump(): Any? {
            // afterDump sits in the finally block, so it runs after beforeDump even when creating
            // the dump throws.
            beforeDump?.invoke()
            try {
                return Settings.SaveState.createDumpByStrategy(getValue(), revertStrategy)
            } finally {
                afterDump?.invoke()
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun restoreDump(value: Any?): Boolean {
            beforeRevert?.invoke()
            try {
                // This is the unwrapped dump; the list strategy below reads the raw dump instead.
                val valueIsNotNull: Any? = Settings.SaveState.unwrapDumpByStrategy(value, revertStrategy)
                if (revertStrategy == RevertStrategy.SETTINGS_LIST_REVERT) {
                    // The existing list object is kept and refilled, so anyone holding that list
                    // sees the restored content.
                    val oldList: MutableList<Settings<*>> = getValue() as MutableList<Settings<*>>
                    oldList.clear()
                    (value as List<*>).forEach {
                        // Each history item first reverts its own layer state, and then its layer
                        // settings are appended in dump order; elements of any other type are
                        // skipped.
                        if (it is Settings.SaveState.SettingsListHistoryItem) {
                            it.revertState()
                            oldList.add(it.layerSettings)
                        }
                    }
                } else if (revertStrategy == RevertStrategy.REVERTIBLE_INTERFACE) {
                    (getValue() as? Revertible)?.revertState(valueIsNotNull)
                } else if (revertStrategy != RevertStrategy.NONE) {
                    // Writes the stored value directly, without the lock check or the change
                    // events of the delegate setter; NONE leaves the value untouched.
                    this.setValue(valueIsNotNull as T)
                }
            } finally {
                afterRevert?.invoke()
            }

            // Reports a restore for every strategy, including NONE.
            return true
        }

        override fun setValue(thisRef: Settings<*>, property: KProperty<*>, value: T) {
            when (state) {
                LockState.UNLOCKED -> {
                    setValue(value)
                    // Each name in callOnChange is dispatched after the new value is stored, in
                    // array order.
                    callOnChange.forEach {
                        this@ImglySettings.dispatchEvent(it)
                    }
                }
                // Before onCreate, writes are stored silently, without change events.
                LockState.UNINITIALIZED -> setValue(value)
                // While LOCKED, the write is dropped and only logged.
                LockState.LOCKED -> Log.i(
                    "IMGLY",
                    "INFO: Your current licence, doesn't allow editing ${thisRef::class.java.simpleName}. " +
                        "Your changes are ignored"
                )
            }
        }

        @Suppress("UNCHECKED_CAST", "EXPOSED_PARAMETER_TYPE")
        override fun readFrom(parcelCache: ParcelValue) {
            // A null persistentClass leaves the current value in place.
            if (persistentClass != null) {
                if (Collection::class.java.isAssignableFrom(persistentClass)) {
                    // A collection is rebuilt as a fresh instance of the persisted class and
                    // filled with the parcelled elements; a null or non-collection parcel value
                    // leaves it empty.
                    val collection: MutableCollection<Any?> =
                        persistentClass.getInstantiableClass().newInstance() as MutableCollection<Any?>

                    (parcelCache.value as? Collection<Any?>)?.let { collection.addAll(it) }

                    this.setValue(collection as T)
                } else {
                    this.setValue(parcelCache.value as T)
                }
            }
        }
    }

    /**
     * Unparcelled values waiting for the delegate with the same index; empty when the object was
     * not created from a parcel.
     */
    private val parcelCache = ArrayList<ParcelValue?>()

    /**
     * It was updated some values?
     */
    override fun hasNonDefaults(): Boolean {
        // Walks from the last value to the first and stops at the first dirty one; with no values
        // it returns false.
        var index = values.size - 1
        if (index >= 0) do {
            if (values[index--].isDirty()) {
                return true
            }
        } while (index >= 0)
        return false
    }

    /**
     * The Settings can have more then one marker for change.
     */
    @Suppress("LeakingThis")
    protected val changeMarkerList by lazy {
        // Holds one entry, the result of hasNonDefaults at first access; lazy computes it once and
        // never refreshes it.
        Array<Boolean?>(1) {
            hasNonDefaults()
        }
    }

    /**
     * Return true if the current licence allows editing these Settings.
     */
    protected open fun isAllowedWithLicensed(): Boolean = true

    /**
     * Return true if the current licence allows editing these Settings for the given [feature].
     * Delegates to [isAllowedWithLicensed] by default.
     */
    @Suppress("UNUSED_PARAMETER")
    protected open fun isAllowedWithLicensed(feature: Feature?): Boolean = isAllowedWithLicensed()

    @Suppress("LeakingThis")
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // The count and the per-value entries follow super's data in this order, which matches
        // what the parcel constructor reads.
        dest.writeInt(values.size)
        for (value: ly.img.android.pesdk.backend.model.state.manager.ImglySettings.Value<*> in values) {
            dest.writeParcelable(ParcelValue(value), 0)
        }
    }

    /**
     * True if at least one value has a revert strategy other than [RevertStrategy.NONE].
     */
    var hasRevertibleValues: Boolean = false
        private set

    /**
     * create a shallow dump, of all settings
     */
    protected fun createValueDump(): Array<Any?> = Array(values.size) {
        // Entry i is the dump of values[i]; restoreValueDump depends on that order.
        values[it].createDump()
    }

    /**
     * Restore all Settings
     */
    protected fun restoreValueDump(dump: Array<Any?>): Boolean {
        var markToRevert = false
        // The dump must hold at least values.size entries. restoreDump is placed before the || so
        // every value is restored; with markToRevert first, the rest would be skipped once it
        // became true.
        values.forEachIndexed { index, value ->
            markToRevert = value.restoreDump(dump[index]) || markToRevert
        }
        // With ValueImp, which always returns true, the result is true whenever at least one value
        // exists.
        return markToRevert
    }

    /**
     * Init all Values
     */
    override fun onCreate() {
        super.onCreate()
        // Moves every value out of UNINITIALIZED; before this, no licence lock or change event
        // applies.
        values.forEach {
            it.init()
        }
    }

    /**
     * The list of all [Value]s of this settings
     */
    internal val values = ArrayList<Value<*>>()

    /**
     * The delegate to [value]
     */
    protected inline fun <reified T> value(
        value: T,
        persistent: Boolean = true,
        revertStrategy: RevertStrategy = RevertStrategy.PRIMITIVE,
        isHasChangesMarker: Boolean = true,
        callOnChange: String? = null,
        feature: Feature? = null,
        noinline beforeDump: (() -> Unit)? = null,
        noinline afterDump: (() -> Unit)? = null,
        noinline beforeRevert: (() -> Unit)? = null,
        noinline afterRevert: (() -> Unit)? = null
    ): Value<T> {
        // The class comes from the declared type T rather than the runtime class ValueImp would
        // otherwise take; persistent = false gives null, so the value is not restored from a
        // parcel.
        val persistentClass = if (persistent) T::class.java else null
        // A single event name becomes a one-element array, and null means no events.
        @Suppress("ArrayInDataClass")
        val callList = if (callOnChange == null) arrayOf<String>() else arrayOf(callOnChange)
        return ValueImp(
            value,
            persistentClass,
            revertStrategy,
            isHasChangesMarker,
            callList,
            feature,
            beforeDump,
            afterDump,
            beforeRevert,
            afterRevert
        )
    }

    /**
     * The delegate to [value], for the settings that name its strategy and change marker in order.
     */
    protected inline fun <reified T> value(value: T, revertStrategy: RevertStrategy, isHasChangesMarker: Boolean): Value<T> =
        value(value, true, revertStrategy, isHasChangesMarker, null)

    /**
     * The delegate to [value]
     */
    @Suppress("UNCHECKED_CAST")
    protected inline fun <reified T : Any?> value(
        value: T,
        persistent: Boolean = true,
        revertStrategy: RevertStrategy = RevertStrategy.PRIMITIVE,
        isHasChangesMarker: Boolean = true,
        vararg callOnChange: String,
        feature: Feature? = null,
        noinline beforeDump: (() -> Unit)? = null,
        noinline afterDump: (() -> Unit)? = null,
        noinline beforeRevert: (() -> Unit)? = null,
        noinline afterRevert: (() -> Unit)? = null
    ): Value<T> {
        // Same as the first overload, but accepts any number of event names.
        val persistentClass = if (persistent) T::class.java else null
        // The vararg array is passed on as it is, so the events are dispatched in the order given.
        return ValueImp(
            value,
            persistentClass,
            revertStrategy,
            isHasChangesMarker,
            callOnChange as Array<String>,
            feature,
            beforeDump,
            afterDump,
            beforeRevert,
            afterRevert
        )
    }
}
