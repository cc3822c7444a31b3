package ly.img.android.pesdk.kotlin_extension

import java.lang.reflect.Modifier
import java.util.LinkedList
import java.util.TreeMap
import java.util.TreeSet
import kotlin.reflect.KClass

// Checked in this order, so a plain List, Set or Map gets the first, most common implementation.
private val instantiableClasses: List<Class<*>> = listOf(
    ArrayList::class.java,
    LinkedHashSet::class.java,
    TreeSet::class.java,
    LinkedList::class.java,
    LinkedHashMap::class.java,
    TreeMap::class.java,
)

/**
 * A class that can be instantiated and is a [this]: the class itself if it is concrete, else a
 * collection or map implementation of it (ArrayList for a List, LinkedHashSet for a Set, ...).
 */
@Suppress("UNCHECKED_CAST")
fun <T> Class<T>.getInstantiableClass(): Class<out T> {
    if (!isInterface && !Modifier.isAbstract(modifiers)) return this
    val implementation = instantiableClasses.firstOrNull { isAssignableFrom(it) }
        ?: throw IllegalArgumentException("No instantiable class known for $name")
    return implementation as Class<out T>
}

/** Throws [NoClassDefFoundError] if [kClass] cannot be loaded, e.g. because its module is not there. */
fun throwIfClassNotPresent(kClass: KClass<*>) {
    val name = kClass.java.name
    try {
        Class.forName(name, false, kClass.java.classLoader)
    } catch (e: ClassNotFoundException) {
        throw NoClassDefFoundError(name)
    }
}
