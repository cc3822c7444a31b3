package ly.img.android.pesdk.backend.opengl.programs

/** The MirroredBlur program of [GlProgramBase_MirroredBlur]. */
class GlProgramMirroredBlur : GlProgramBase_MirroredBlur()
