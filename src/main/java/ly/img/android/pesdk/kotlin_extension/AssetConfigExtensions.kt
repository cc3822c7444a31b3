package ly.img.android.pesdk.kotlin_extension

import kotlin.reflect.KClass
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig

/** The asset of [type] with [id]; throws when the config holds none. */
fun <T : AbstractAsset> AssetConfig.requireAssetById(type: KClass<T>, id: String): T =
    getAssetById(type.java, id) ?: throw NoSuchElementException("No ${type.java.simpleName} with id \"$id\" in the AssetConfig")
