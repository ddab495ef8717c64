/*
 * Draws circular progress rings for habits as square bitmaps and reuses them across widget
 * renders. get clamps the size, buckets the progress into whole percents, and looks up a key built
 * from those values. On a miss or a recycled hit, render draws a faint full-circle track plus a
 * clockwise arc starting at twelve o'clock, and the result is cached.
 */
package com.bridarex.app.widgets

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.LruCache

/**
 * Caches ring bitmaps keyed by clamped size, progress rounded to 1%, colour and stroke width.
 */
object HabitRingBitmap {

    private const val RATIO_BUCKETS = 100

    /**
     * sizeOf returns 1, so the limit of 48 counts bitmaps rather than bytes.
     */
    private val cache = object : LruCache<String, Bitmap>(48) {
        override fun sizeOf(key: String, value: Bitmap): Int = 1
    }

    private fun render(sizePx: Int, progress: Float, colorInt: Int, strokePx: Float): Bitmap {
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Insetting the oval by half the stroke keeps the whole stroke inside the bitmap's edges.
        val pad = strokePx / 2f
        val rect = RectF(pad, pad, sizePx - pad, sizePx - pad)

        val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = strokePx
            color = colorInt
            // The track uses the same colour at alpha 46 out of 255, so the unfilled ring shows as
            // a faint outline.
            alpha = 46
        }
        canvas.drawArc(rect, 0f, 360f, false, track)

        // A progress of zero draws only the track, which also avoids a zero-length arc with round
        // caps.
        if (progress > 0f) {
            val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = strokePx
                strokeCap = Paint.Cap.ROUND
                color = colorInt
            }
            val sweep = 360f * progress
            // The arc starts at -90 degrees, the top of the ring, and sweeps clockwise; a progress
            // of 0.25 gives a 90-degree arc.
            canvas.drawArc(rect, -90f, sweep, false, fill)
        }
        return bitmap
    }

    fun get(sizePx: Int, progress: Float, colorInt: Int, strokePx: Float): Bitmap {
        // The size is clamped to between 16 and 256 pixels before it is used in the key or in
        // rendering.
        val size = sizePx.coerceIn(16, 256)
        val key = "$size:${(progress.coerceIn(0f, 1f) * RATIO_BUCKETS).toInt()}:$colorInt:${strokePx.toInt()}"
        val hit = cache.get(key)
        // A cached bitmap that has since been recycled is drawn again, and the new one replaces
        // the old entry.
        if (hit != null && !hit.isRecycled) return hit
        // Progress is truncated to its bucket, so 0.456 becomes 45, then 0.45, giving a 162-degree
        // sweep; every progress in the same bucket shares one bitmap.
        val normalized = (progress.coerceIn(0f, 1f) * RATIO_BUCKETS).toInt() / RATIO_BUCKETS.toFloat()
        val rendered = render(size, normalized, colorInt, strokePx)
        cache.put(key, rendered)
        return rendered
    }
}
