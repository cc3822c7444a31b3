package ly.img.android.pesdk.backend.opengl.programs

/** The LinearBlur program of [GlProgramBase_LinearBlur]. */
class GlProgramLinearBlur : GlProgramBase_LinearBlur()
