/*
 * Extends TextDesignSunshine with 0.3 relative insets on every side and a background drawn at
 * random from three particle backgrounds. It supplies its own pairs of particle images for the
 * single decorated row. It turns off the decorative rows above and below the text and keeps the
 * first and last text rows plain, so only inner rows can get images.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.random.PseudoListRandom
import ly.img.android.pesdk.backend.random.PseudoRangeRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignParticlesBackground
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignParticlesBackgroundBrush
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignParticlesBackgroundCircle
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignParticlesBackgroundTriangle

open class TextDesignParticles : TextDesignSunshine {

    constructor(parcel: Parcel) : super(parcel)

    /**
     * Init blocks run after the superclass constructor for every constructor, the parcel one
     * included, so these values replace the zero insets that TextDesignSunshine's init sets.
     */
    init {
        relativeInsets.setTop(.3f)
        relativeInsets.setLeft(.3f)
        relativeInsets.setBottom(.3f)
        relativeInsets.setRight(.3f)
    }

    private val backgrounds =
        listOf<TextDesignParticlesBackground>(
            TextDesignParticlesBackgroundBrush(),
            TextDesignParticlesBackgroundCircle(),
            TextDesignParticlesBackgroundTriangle()
        )

    /**
     * Each get returns one of the three listed backgrounds. It is registered in seedPool alongside
     * the superclass's random sources.
     */
    private val pseudoRandomBackground =
        PseudoListRandom { backgrounds }.alsoAddTo(seedPool)

    private val pseudoRandomDecoType =
        PseudoRangeRandom { 0..2 }
            .alsoAddTo(seedPool)

    // The stored value is kept, but a random background is always returned.
    override var background: TextDesignBackground? = null
        get() = pseudoRandomBackground.get()

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    /**
     * The drawn value 0, 1 or 2 selects one pair of particle images. The caller destructures the
     * first two entries, so every branch must return at least two.
     */
    override fun getRandomDecoratorImages(): Array<ImageSource> {
        return when (pseudoRandomDecoType.get()) {
            0 -> arrayOf(
                ImageSource.create(R.drawable.imgly_text_design_particle_holder_01),
                ImageSource.create(R.drawable.imgly_text_design_particle_holder_02)
            )
            1 -> arrayOf(
                ImageSource.create(R.drawable.imgly_text_design_particle_holder_03),
                ImageSource.create(R.drawable.imgly_text_design_particle_holder_04)
            )
            2 -> arrayOf(
                ImageSource.create(R.drawable.imgly_text_design_particle_holder_05),
                ImageSource.create(R.drawable.imgly_text_design_particle_holder_06)
            )
            else -> throw RuntimeException("Random out of range")
        }
    }

    /**
     * Returning false makes TextDesignSunshine.layoutRows return the text rows without adding
     * image rows before and after them.
     */
    override fun getDecorationsVisible() = false

    /**
     * With this true, rows 0 and lineCount - 1 are always laid out as plain rows. For example,
     * with three lines only row 1 can become an image row.
     */
    override fun getDecorativeRowsInTheMiddleOnly() = true

    companion object {

        /**
         * Rebuilds the design through the parcel constructor, which reapplies the 0.3 insets from
         * init.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignParticles> {
            override fun createFromParcel(source: Parcel): TextDesignParticles {
                return TextDesignParticles(source)
            }

            override fun newArray(size: Int): Array<TextDesignParticles?> {
                return arrayOfNulls(size)
            }
        }

        const val ID = "imgly_text_design_particles"

        /**
         * The repeated identifier gives wolesbro two of the four entries in this list.
         */
        protected val DEFAULT_FONT_IDENTIFIERS = listOf(
            "imgly_font_permanent_marker",
            "imgly_font_wolesbro",
            "imgly_font_wolesbro",
            "imgly_font_montserrat_light"
        )
    }
}
