/*
 * Provides geometry helpers for scanned pages: a robust deskew angle from per-line text angles, a
 * canvas size grown to the ISO short/long ratio when the image is already close to it, and the
 * scale a rotated image needs to still cover its frame. The three public functions share only the
 * tuning constants. weightedMedian and normalizeTextAngle serve the angle estimate.
 */
package com.bridarex.app.scanner

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

internal object DocumentScanGeometry {
  private const val MIN_DESKEW_DEGREES = 0.12f
  private const val MAX_DESKEW_DEGREES = 2.0f
  private const val MIN_LINE_WIDTH_RATIO = 0.08f
  private const val MIN_LINE_CONFIDENCE = 0.25f
  private const val MAX_ANGLE_DEVIATION_DEGREES = 0.75f
  private const val MIN_ANGLE_SAMPLES = 4
  private const val ISO_PAPER_SHORT_LONG_RATIO = 0.70710678
  private const val ISO_PAPER_RELATIVE_TOLERANCE = 0.055
  private const val MIN_PAPER_CANVAS_SIDE = 500

  data class WeightedValue(
    val value: Float,
    val weight: Float,
  )

  /**
   * Returns null when fewer than four lines qualify, the spread is too wide, or the median falls
   * outside 0.12 to 2 degrees. For example, with imageWidth 1000, lines narrower than 80 or with
   * confidence under 0.25 are dropped.
   */
  fun estimateDeskewAngleDegrees(samples: List<ScanTextAngleSample>, imageWidth: Int): Float? {
    if (imageWidth <= 0) {
      return null
    }

    val minLineWidth = imageWidth * MIN_LINE_WIDTH_RATIO
    val eligible = samples
      .mapNotNull { sample ->
        val angle = normalizeTextAngle(sample.angleDegrees)
        if (
          sample.width < minLineWidth ||
          sample.confidence < MIN_LINE_CONFIDENCE ||
          abs(angle) > MAX_DESKEW_DEGREES
        ) {
          return@mapNotNull null
        }
        WeightedValue(
          value = angle,
          weight = max(1f, sample.width.toFloat()) * max(0.25f, sample.confidence),
        )
      }

    if (eligible.size < MIN_ANGLE_SAMPLES) {
      return null
    }

    val median = weightedMedian(eligible)
    val absoluteDeviations = eligible.map {
      WeightedValue(
        value = abs(it.value - median),
        weight = it.weight,
      )
    }
    val mad = weightedMedian(absoluteDeviations)
    val totalWeight = eligible.sumOf { it.weight.toDouble() }
    val inliers = eligible.filter { abs(it.value - median) <= MAX_ANGLE_DEVIATION_DEGREES }
    val inlierWeight = inliers.sumOf { it.weight.toDouble() }
    /**
     * This requires a weighted median absolute deviation of at most 0.75 degrees, and at least 70%
     * of the weight lying within 0.75 degrees of the median.
     */
    val hasReliableSpread =
      !(mad > MAX_ANGLE_DEVIATION_DEGREES) &&
        !(totalWeight <= 0.0) &&
        !(inlierWeight / totalWeight < 0.70)

    return median.takeIf {
      it.isFinite() &&
        abs(it) >= MIN_DESKEW_DEGREES &&
        abs(it) <= MAX_DESKEW_DEGREES &&
        hasReliableSpread
    }
  }

  /**
   * Returns null for sides under 500, for ratios more than 5.5% off 0.7071, or for growth of at
   * most one pixel per side. For example, 1000x1440 has a ratio of 0.694, so the width grows to
   * round(1440*0.7071)=1018, giving 1018x1440.
   */
  fun likelyIsoPaperCanvasSize(width: Int, height: Int): ScanCanvasSize? {
    if (width < MIN_PAPER_CANVAS_SIDE || height < MIN_PAPER_CANVAS_SIDE) {
      return null
    }

    val sourceRatio = min(width, height).toDouble() / max(width, height).toDouble()
    val targetRatio = ISO_PAPER_SHORT_LONG_RATIO
    if (abs(sourceRatio - targetRatio) / targetRatio > ISO_PAPER_RELATIVE_TOLERANCE) {
      return null
    }

    // Grow the short side (too elongated) or the long side (too square) to reach the ISO ratio
    val normalizedWidth: Int
    val normalizedHeight: Int
    if (sourceRatio < targetRatio) {
      if (width <= height) {
        normalizedWidth = (height * targetRatio).roundToInt()
        normalizedHeight = height
      } else {
        normalizedHeight = (width * targetRatio).roundToInt()
        normalizedWidth = width
      }
    } else {
      if (width > height) {
        normalizedWidth = (height / targetRatio).roundToInt()
        normalizedHeight = height
      } else {
        normalizedHeight = (width / targetRatio).roundToInt()
        normalizedWidth = width
      }
    }

    if (normalizedWidth - width <= 1 && normalizedHeight - height <= 1) {
      return null
    }
    return ScanCanvasSize(max(width, normalizedWidth), max(height, normalizedHeight))
  }

  /**
   * Gives how far the rotated bounding box exceeds the original in its larger direction, and is
   * never below 1. For example, 1000x1000 at 2 degrees spans 1000*(cos+sin)≈1034, so the scale is
   * about 1.034.
   */
  fun coverageScale(width: Int, height: Int, angle: Float): Float {
    if (width <= 0 || height <= 0 || angle == 0f) {
      return 1f
    }
    val radians = Math.toRadians(abs(angle).toDouble())
    val cosAngle = abs(cos(radians))
    val sinAngle = abs(sin(radians))
    val rotatedWidth = width * cosAngle + height * sinAngle
    val rotatedHeight = width * sinAngle + height * cosAngle
    return max(1.0, max(rotatedWidth / width, rotatedHeight / height)).toFloat()
  }

  /**
   * Folds angles into -90..90 so that lines reported near 180 count as small tilts. Non-finite
   * input becomes infinity, which the range check rejects.
   */
  private fun normalizeTextAngle(angle: Float): Float {
    if (!angle.isFinite()) {
      return Float.POSITIVE_INFINITY
    }
    var next = angle % 180f
    if (next > 90f) {
      next -= 180f
    }
    if (next < -90f) {
      next += 180f
    }
    return next
  }

  private fun weightedMedian(values: List<WeightedValue>): Float {
    if (values.isEmpty()) {
      return Float.NaN
    }
    val sorted = values.sortedBy { it.value }
    val totalWeight = sorted.sumOf { it.weight.toDouble() }.toFloat()
    var cumulative = 0f
    for (item in sorted) {
      cumulative += item.weight
      // Returns the first sorted value whose cumulative weight reaches half the total. The final
      // return covers float rounding leaving the sum just short.
      if (cumulative >= totalWeight / 2f) {
        return item.value
      }
    }
    return sorted.last().value
  }
}
