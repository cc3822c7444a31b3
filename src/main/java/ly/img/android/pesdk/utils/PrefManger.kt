package ly.img.android.pesdk.utils

import android.content.Context
import android.content.SharedPreferences
import ly.img.android.PESDK

/** Values kept in the app's preferences across editor sessions. */
object PrefManger {

  private const val PREFERENCES_NAME = "ly.img.android.preferences"

  private val preferences: SharedPreferences
    get() = PESDK.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

  /** The key and default value of a preference. */
  class PropertyConfig(val name: String, val defaultValue: Any)

  /** A preference property, usually an enum entry that names itself. */
  interface TYPE_PROPERTY {
    val config: PropertyConfig
  }

  object Config {
    class BooleanPref(private val property: TYPE_PROPERTY) {
      fun get(): Boolean = preferences.getBoolean(property.config.name, property.config.defaultValue as Boolean)

      fun set(value: Boolean) = preferences.edit().putBoolean(property.config.name, value).apply()
    }

    /** An enum value, stored by its name; an unknown name reads as the default. */
    class EnumPref<T : Enum<T>>(private val property: TYPE_PROPERTY) {
      @Suppress("UNCHECKED_CAST")
      private val default = property.config.defaultValue as T

      fun get(): T {
        val name = preferences.getString(property.config.name, null) ?: return default
        return default.declaringJavaClass.enumConstants?.firstOrNull { it.name == name } ?: default
      }

      fun set(value: T) = preferences.edit().putString(property.config.name, value.name).apply()
    }
  }
}
