package ly.img.android.pesdk.backend.layer

import ly.img.android.pesdk.utils.ThreadUtils

/** A worker task from a block; see [ThreadUtils.SequencedThreadRunnable]. */
typealias SequenceRunnable = ThreadUtils.SequenceRunnable

/** A worker task from a block; see [ThreadUtils.ReplaceThreadRunnable]. */
class ReplaceRunnable(id: String, private val block: () -> Unit) : ThreadUtils.ReplaceThreadRunnable(id) {
    override fun run() = block()
}
