/*
 * Angle, confidence and width of one detected text line.
 */
package com.bridarex.app.scanner

internal data class ScanTextAngleSample(
  val angleDegrees: Float,
  val confidence: Float,
  val width: Int,
)
