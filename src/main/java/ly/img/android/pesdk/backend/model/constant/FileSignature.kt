package ly.img.android.pesdk.backend.model.constant

/**
 * File types known by the magic bytes at the start of a file. Each pattern is hex bytes,
 * "??" matches any byte; the first constant with a matching pattern wins, so order matters.
 */
enum class FileSignature(vararg patterns: String) {
    JPEG_RAW("FF D8 FF DB"),
    JPEG_JFIF("FF D8 FF E0 ?? ?? 4A 46 49 46 00"),
    JPEG_EXIF("FF D8 FF E1 ?? ?? 45 78 69 66 00 00"),
    JPEG_UNKNOWN("FF D8 FF"),
    PNG("89 50 4E 47 0D 0A 1A 0A"),
    GIF87a("47 49 46 38 37 61"),
    GIF89a("47 49 46 38 39 61"),
    WEBP("52 49 46 46 ?? ?? ?? ?? 57 45 42 50"),
    HEIC(ftyp("heic"), ftyp("heix"), ftyp("hevc"), ftyp("hevx"), ftyp("mif1"), ftyp("msf1")),
    BMP("42 4D"),
    // Text XML ("<?xml") or Android's compiled binary XML chunk header.
    XML("3C 3F 78 6D 6C", "03 00 08 00");

    // Null entries are wildcards.
    private val patterns: List<Array<Int?>> = patterns.map { pattern ->
        pattern.split(' ').map { if (it == "??") null else it.toInt(16) }.toTypedArray()
    }

    private fun matches(bytes: ByteArray) = patterns.any { pattern ->
        pattern.size <= bytes.size && pattern.indices.all { pattern[it] == null || pattern[it] == bytes[it].toInt() and 0xFF }
    }

    companion object {
        /** The signature of a file starting with [bytes], or null if it is none of these. */
        @JvmStatic
        fun readSignature(bytes: ByteArray): FileSignature? = values().firstOrNull { it.matches(bytes) }
    }
}

// An ISO base media file (HEIF) whose "ftyp" box names the given major brand.
private fun ftyp(brand: String) = "?? ?? ?? ?? 66 74 79 70 " + brand.map { "%02X".format(it.code) }.joinToString(" ")
