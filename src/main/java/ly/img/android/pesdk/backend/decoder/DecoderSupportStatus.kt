package ly.img.android.pesdk.backend.decoder

/** How far a device can decode a media file. */
enum class DecoderSupportStatus {
  /** Not checked yet, or not a media file. */
  UNKNOWN,
  /** The file's container could not be read. */
  CONTAINER_UNSUPPORTED,
  /** The container was read, but no codec of the device decodes its track. */
  CODEC_UNSUPPORTED,
  /** A codec decodes the track. */
  CODEC_SUPPORTED
}
