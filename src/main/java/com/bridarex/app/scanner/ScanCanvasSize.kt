/*
 * Target canvas dimensions returned by the ISO paper size check.
 */
package com.bridarex.app.scanner

internal data class ScanCanvasSize(
  val width: Int,
  val height: Int,
)
