package ly.img.android.pesdk.backend.opengl.programs

/** The RadialBlur program of [GlProgramBase_RadialBlur]. */
class GlProgramRadialBlur : GlProgramBase_RadialBlur()
