package ly.img.android.pesdk.kotlin_extension

import android.os.Parcel

private val defaultClassLoader: ClassLoader? = KParcelable::class.java.classLoader

/**
 * Writes [value] as a value of [type], for [readSomething] with the same type. Enums go by name and
 * object arrays element by element, so both come back with their own type; everything else
 * (primitives, strings, Parcelables, Serializables, lists, primitive arrays, null) goes through
 * [Parcel.writeValue]. A null type writes nothing.
 */
fun Parcel.writeSomething(value: Any?, type: Class<*>?) {
    when {
        type == null -> return
        type.isEnum -> writeString((value as Enum<*>?)?.name)
        type.isArray && !type.componentType!!.isPrimitive -> {
            val array = value as Array<*>?
            writeInt(array?.size ?: -1)
            array?.forEach { writeSomething(it, type.componentType) }
        }
        else -> writeValue(value)
    }
}

/** Reads a value of [type] written by [writeSomething]; a null type reads nothing and gives null. */
@Suppress("UNCHECKED_CAST")
fun <T> Parcel.readSomething(type: Class<T>?): T? = when {
    type == null -> null
    type.isEnum -> readString()?.let { name -> type.enumConstants!!.first { (it as Enum<*>).name == name } }
    type.isArray && !type.componentType!!.isPrimitive -> {
        val size = readInt()
        if (size < 0) {
            null
        } else {
            val array = java.lang.reflect.Array.newInstance(type.componentType, size) as Array<Any?>
            for (i in 0 until size) array[i] = readSomething(type.componentType)
            array as T
        }
    }
    else -> readValue(type.classLoader ?: defaultClassLoader) as T?
}
