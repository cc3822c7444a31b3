package ly.img.android.pesdk.backend.opengl.programs

/** The DuoTone program of [GlProgramBase_DuoTone]. */
class GlProgramDuoTone : GlProgramBase_DuoTone()
