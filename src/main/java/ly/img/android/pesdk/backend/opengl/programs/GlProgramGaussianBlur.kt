package ly.img.android.pesdk.backend.opengl.programs

/** The GaussianBlur program of [GlProgramBase_GaussianBlur]. */
class GlProgramGaussianBlur : GlProgramBase_GaussianBlur()
