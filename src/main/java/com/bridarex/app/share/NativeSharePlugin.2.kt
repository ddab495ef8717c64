package com.bridarex.app.share

import com.getcapacitor.PluginCall

fun readShareChunkOffset(call: PluginCall): Long? {
    val value = call.getInt("offset")?.toLong() ?: return null
    // Rejects negative offsets and any above 64 MiB (67,108,864); null means invalid or absent.
    if (value < 0L || value > 67_108_864L) return null
    return value
}
