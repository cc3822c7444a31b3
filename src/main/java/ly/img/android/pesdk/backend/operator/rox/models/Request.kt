/*
 * Describes a mutable, pooled image-processing request: a region in source coordinates, a sampling
 * factor, a transformation and a preview flag. Setters return the same object so calls can be
 * chained, and each region change recomputes inTextureRegion, which is the region expressed in the
 * sampled texture's coordinates. sourceSample is stored raw but read multiplied by
 * preStepSourceSample, which set() copies from an earlier request, so sampling compounds from step
 * to step. Instances come from the companion recycler, and onRecycle() restores the defaults.
 */
package ly.img.android.pesdk.backend.operator.rox.models

import kotlin.math.abs
import kotlin.math.roundToInt
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler
import ly.img.android.pesdk.backend.model.chunk.Transformation

class Request private constructor() : RequestI, Requested {
  override var alsoRecyclable: Recyclable? = null
  override val width: Int
    get() = (region.width / sourceSample).roundToInt()
  override val height: Int
    get() = (region.height / sourceSample).roundToInt()
  override val inTextureRegion: MultiRect
  private var preStepSourceSample = 1f
  override var region: MultiRect
  override val transformation: Transformation
  override var isPreviewMode: Boolean
    private set
  override var sourceSample: Float
    get() = field * preStepSourceSample

  override fun recycle() = Companion.recycle(this)
  override fun onRecycle() {
    isPreviewMode = false
    sourceSample = 1f
    preStepSourceSample = 1f
    transformation.reset()
    region.reset()
    updateInTextureRegion()
  }

  override fun setRegion(x: Float, y: Float, width: Float, height: Float): RequestI {
    region.set(x, y, width, height)
    updateInTextureRegion()
    return this
  }

  override fun setRegion(rect: MultiRect): RequestI {
    region.set(rect)
    updateInTextureRegion()
    return this
  }

  override fun setRegion(x: Float, y: Float, width: Float, height: Float,
      sourceSample: Float, offset: Int): RequestI {
    setSourceSampling(sourceSample)
    region.set(x, y, width, height)
    // The sampling is set first so that the margin uses the new effective sample; an offset of 4
    // at sample 2 widens each side by 8 source units.
    region.addMargin(offset * this.sourceSample)
    updateInTextureRegion()
    return this
  }

  override fun setRegion(rect: MultiRect, sourceSample: Float, offset: Int): RequestI {
    setSourceSampling(sourceSample)
    region.set(rect)
    region.addMargin(offset * this.sourceSample)
    updateInTextureRegion()
    return this
  }

  // Maps the region into the coordinate space of the sampled texture.
  private fun updateInTextureRegion() {
    // Uses the rounded size, so the ratio is close to the sample but absorbs rounding: 1001 / 501
    // ≈ 1.998.
    val xA = region.width / width
    val yA = region.height / height
    inTextureRegion.top = region.top / yA
    inTextureRegion.left = region.left / xA
    inTextureRegion.right = region.right / xA
    inTextureRegion.bottom = region.bottom / yA
  }

  override fun concatTransformation(matrix: Transformation): RequestI {
    transformation.postConcat(matrix)
    return this
  }

  override fun setTransformation(matrix: Transformation): RequestI {
    transformation.set(matrix)
    return this
  }

  override fun setIsPreviewMode(previewMode: Boolean): RequestI {
    this.isPreviewMode = previewMode
    return this
  }

  override fun setSourceScale(sourceResize: Float): RequestI {
    // Takes a scale rather than a sample, so a scale of 0.5 stores a sample of 2.
    sourceSample = 1f / sourceResize
    return this
  }

  override fun setSourceSampling(sourceResize: Float): RequestI {
    sourceSample = sourceResize
    return this
  }

  override fun asRequested(): Requested {
    return this
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as Request

    if (region != other.region) return false
    if (isPreviewMode != other.isPreviewMode) return false
    if (transformation != other.transformation) return false
    // Equality compares preStepSourceSample within 0.0001, but ignores the stored sample field and
    // inTextureRegion.
    return !(abs(preStepSourceSample - other.preStepSourceSample) > 0.0001f)
  }

  override fun hashCode(): Int {
    var result = 1
    result = result * 31 + preStepSourceSample.toBits()
    result = result * 31 + region.hashCode()
    result = result * 31 + transformation.hashCode()
    result = result * 31 + isPreviewMode.hashCode()
    return result
  }

  override fun toString(): String {
    return "Request(" +
        "preStepSourceSample=$preStepSourceSample, " +
        "region=$region, " +
        "isPreviewMode=$isPreviewMode, " +
        "inTextureRegion=$inTextureRegion, " +
        "transformation=$transformation, " +
        ")"
  }

  fun set(request: Requested) {
    region.set(request.region)
    isPreviewMode = request.isPreviewMode
    transformation.set(request.transformation)
    // Copies the other request's effective sample into the pre-step factor and leaves this
    // request's own field unchanged.
    preStepSourceSample = request.sourceSample
  }

  companion object : Recycler<Request>(1000, { Request() }) {
    // The new request builds on dependOn, and its effective sample starts from dependOn's
    // effective sample.
    fun generateSourceRequest(dependOn: Requested): Request {
      return Request.obtain().apply {
        set(dependOn)
      }
    }
  }

  /**
   * The permanent rects and transformation must exist before onRecycle() reads them; onRecycle()
   * then resets isPreviewMode to false.
   */
  init {
    region = MultiRect.permanent()
    transformation = Transformation.permanent()
    isPreviewMode = true
    sourceSample = 1f
    inTextureRegion = MultiRect.permanent()
    onRecycle()
  }
}
