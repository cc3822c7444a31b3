package ly.img.android.pesdk.backend.model.chunk

/** Holds resources (codecs, threads, native memory) that must be freed with [release]. */
interface Releasable {
  fun release()
}
