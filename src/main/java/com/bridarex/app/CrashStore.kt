/*
 * Keeps one crash report and its save time in a private SharedPreferences file; each save replaces
 * the last one.
 */
package com.bridarex.app

import android.content.Context

object CrashStore {
    const val PREFS = "bridarex_native_crash"; const val KEY_REPORT = "report"; const val KEY_AT = "at"
    /**
     * Uses commit, so the write is finished before the crash handler kills the process.
     */
    fun save(context: Context, report: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_REPORT, report)
            .putLong(KEY_AT, System.currentTimeMillis())
            .commit()
    }
    fun read(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REPORT, null)
    fun clear(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
}
