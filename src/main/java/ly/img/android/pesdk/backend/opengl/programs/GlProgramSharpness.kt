package ly.img.android.pesdk.backend.opengl.programs

/** The Sharpness program of [GlProgramBase_Sharpness]. */
class GlProgramSharpness : GlProgramBase_Sharpness()
