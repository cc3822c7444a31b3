/*
 * Passes a fixed identifier, two font identifiers and two celebrate banderoles to
 * TextDesignBlocks, which does all the row layout. A parcel is restored through CREATOR, which
 * hands it straight to the superclass constructor.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.text_design.model.TextDesignBanderole

/**
 * A [TextDesignBlocks] in serif and script fonts whose masked rows sit on festive banderoles.
 */
open class TextDesignCelebrate : TextDesignBlocks {

    /**
     * No banderoles are passed here, so the default parameter of the next constructor supplies
     * DEFAULT_BANDEROLES.
     */
    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    constructor(
        identifier: String,
        fonts: List<String>,
        banderoles: List<TextDesignBanderole> = DEFAULT_BANDEROLES
    ) : super(identifier, fonts, banderoles)

    constructor(parcel: Parcel) : super(parcel)

    companion object {
        const val ID = "imgly_text_design_celebrate"
        private val DEFAULT_FONT_IDENTIFIERS = listOf("imgly_font_rasa_regular", "imgly_font_petit_formal_script")
        private val DEFAULT_BANDEROLES = listOf(TextDesignBanderole.celebrate1, TextDesignBanderole.celebrate2)

        // @JvmField exposes CREATOR as a plain static field, which is where Android's Parcelable
        // machinery looks for it.
        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignCelebrate> {
            override fun createFromParcel(source: Parcel) = TextDesignCelebrate(source)
            override fun newArray(size: Int) = arrayOfNulls<TextDesignCelebrate>(size)
        }
    }
}
