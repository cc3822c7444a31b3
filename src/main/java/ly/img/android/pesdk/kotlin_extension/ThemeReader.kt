package ly.img.android.pesdk.kotlin_extension

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Reads a view's styleable attributes into property delegates.
 *
 * A property holds, in this order: the value set in code, the value the theme or layout gave
 * ([load]), the default (which [setDefaultValue] can replace, e.g. in a subclass).
 */
class ThemeReader(private val styleable: IntArray) {
    private val defaults = HashMap<Int, Any>()
    private val values = HashMap<Int, Any>()
    private val readers = HashMap<Int, (TypedArray, Int) -> Any>()

    fun bool(default: Boolean, index: Int) = Value(default, index) { array, i -> array.getBoolean(i, default) }

    fun int(default: Int, index: Int) = Value(default, index) { array, i -> array.getInt(i, default) }

    fun float(default: Float, index: Int) = Value(default, index) { array, i -> array.getFloat(i, default) }

    /** A dimension, in pixels. */
    fun size(default: Float, index: Int) = Value(default, index) { array, i -> array.getDimension(i, default) }

    /** Reads every attribute the theme, the style or the layout sets. */
    fun load(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        val array = context.obtainStyledAttributes(attrs, styleable, defStyleAttr, defStyleRes)
        try {
            readers.forEach { (index, read) ->
                if (array.hasValue(index)) values[index] = read(array, index)
            }
        } finally {
            array.recycle()
        }
    }

    /** Replaces the default of the styleable [index] with [value]. */
    fun setDefaultValue(index: Int, value: Any) {
        defaults[index] = value
    }

    /** Replaces defaults, as pairs of styleable index and value. */
    fun setDefaultValue(vararg defaults: Pair<Int, Any>) {
        defaults.forEach { (index, value) -> this.defaults[index] = value }
    }

    inner class Value<T : Any>(default: T, private val index: Int, read: (TypedArray, Int) -> T) : ReadWriteProperty<Any?, T> {
        init {
            defaults[index] = default
            readers[index] = read
        }

        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = (values[index] ?: defaults[index]) as T

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            values[index] = value
        }
    }
}
