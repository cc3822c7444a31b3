package ly.img.android

/**
 * The editor's features that a licence unlocks one by one.
 */
enum class Feature {
  TRANSFORM,
  FILTER,
  ADJUSTMENTS,
  FOCUS,
  OVERLAY,
  FRAME,
  STICKER,
  TEXT,
  TEXT_DESIGN,
  BRUSH,
  TRIM,
  COMPOSITION,
  AUDIO,
  VIDEO_LIBRARY
}
