package ly.img.android.pesdk.backend.model.state.manager

import kotlin.reflect.KClass
import ly.img.android.Feature

/**
 * Holds the settings models of one editor: a [SettingsList] before the editor starts, then its
 * [StateHandler]. A model is created on first use.
 */
interface SettingsHolderInterface {
  fun <T : Settings<*>> getSettingsModel(modelClass: Class<T>): T

  fun <T : Settings<*>> getSettingsModel(modelClass: KClass<T>): T = getSettingsModel(modelClass.java)

  operator fun <T : Settings<*>> get(modelClass: KClass<T>): T = getSettingsModel(modelClass.java)

  fun hasFeature(feature: Feature): Boolean
}
