/*
 * Holds mutable text design settings. textColor takes whatever tintColor is at construction, so
 * later changes to tintColor do not update it.
 */
package ly.img.android.pesdk.backend.text_design.model.config

import android.graphics.Color
import android.graphics.Paint
import ly.img.android.pesdk.backend.model.config.FontAsset

data class TextDesignAttributes(
        var font: FontAsset,
        var tintColor: Int = Color.WHITE,
        var textColor: Int = tintColor,
        var alignment: Paint.Align = Paint.Align.LEFT,
        var lineSpacing: Float = 1f

) {
    companion object {
        /**
         * Exposed to Java as a plain static field; this single shared instance is mutable.
         */
        @JvmField
        val DUMMY = TextDesignAttributes(FontAsset("", ""))
    }
}
