package ly.img.android.pesdk.backend.opengl.programs

/** The Clarity program of [GlProgramBase_Clarity]. */
class GlProgramClarity : GlProgramBase_Clarity()
