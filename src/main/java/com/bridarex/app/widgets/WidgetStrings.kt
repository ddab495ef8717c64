/*
 * Builds widget text in one resolved language and turns yyyy-MM-dd keys into agenda labels. The
 * constructor picks the language, wraps the context once, and text and quantity read every
 * resource through it. Date keys are parsed and formatted in UTC with Locale.US, so each key maps
 * to exactly one calendar day. Relative day names compare against keys built in the device's
 * default zone.
 */
package com.bridarex.app.widgets

import android.content.Context
import com.bridarex.app.R
import com.bridarex.app.normalizeBridaRexLocale
import com.bridarex.app.withBridaRexLocale
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal class WidgetStrings(
    baseContext: Context,
    requestedLocale: String?,
) {
    /**
     * Normalizes the requested locale first, then the device's primary language, and settles on
     * "de" only when neither normalizes to a result.
     */
    private val language: String =
        normalizeBridaRexLocale(requestedLocale)
            ?: normalizeBridaRexLocale(baseContext.resources.configuration.locales[0]?.language)
            ?: "de"
    /**
     * Every string lookup, and the locale used for weekday and month names, comes from this
     * localized context rather than from baseContext.
     */
    private val context: Context = baseContext.withBridaRexLocale(language)
    private val locale: Locale = context.resources.configuration.locales[0]

    fun text(resId: Int, vararg formatArgs: Any): String = context.getString(resId, *formatArgs)

    /**
     * getQuantityString picks the plural form from quantity; formatArgs must still include the
     * number if the string displays it.
     */
    fun quantity(resId: Int, quantity: Int, vararg formatArgs: Any): String =
        context.resources.getQuantityString(resId, quantity, *formatArgs)

    /**
     * Returns the key moved by offsetDays calendar days, or null if dateKey does not parse.
     * Working in UTC keeps the result free of daylight-saving shifts, and the last day of a month
     * plus 1 rolls into the next month's first day.
     */
    fun shiftedDateKey(dateKey: String, offsetDays: Int): String? {
        val date = parseDateKey(dateKey) ?: return null
        val calendar = Calendar.getInstance(UTC, Locale.US)
        calendar.time = date
        calendar.add(Calendar.DATE, offsetDays)
        return SimpleDateFormat(DATE_KEY_PATTERN, Locale.US).apply { timeZone = UTC }.format(calendar.time)
    }

    fun agendaDayLabel(dateKey: String, shortLabel: Boolean): String {
        // An unparseable key is shown as is, rather than failing the label.
        val date = parseDateKey(dateKey) ?: return dateKey
        val dayName =
            when {
                // The key is parsed in UTC, but the relative names compare it against the device's
                // local day.
                dateKey == shiftedLocalDateKey(0) -> text(R.string.widget_today)
                dateKey == shiftedLocalDateKey(1) -> text(R.string.widget_agenda_tomorrow)
                dateKey == shiftedLocalDateKey(2) -> text(R.string.widget_agenda_day_after_tomorrow)
                dateKey == shiftedLocalDateKey(-1) -> text(R.string.widget_agenda_yesterday)
                else -> SimpleDateFormat("EEEE", locale).apply { timeZone = UTC }.format(date)
            }
        val numericDate = SimpleDateFormat("EEE d MMMM", locale).apply { timeZone = UTC }.format(date)
        return text(R.string.widget_agenda_day_format, dayName, numericDate)
    }

    /**
     * Returns null for an unparseable key; otherwise it puts the week number into the week format
     * string.
     */
    fun agendaWeekLabel(dateKey: String): String? {
        val date = parseDateKey(dateKey) ?: return null
        // ISO-8601 week numbering: weeks start on Monday, first week has at least four days.
        val calendar = Calendar.getInstance(UTC, locale).apply {
            firstDayOfWeek = Calendar.MONDAY
            minimalDaysInFirstWeek = 4
            time = date
        }
        return text(R.string.widget_agenda_week_format, calendar.get(Calendar.WEEK_OF_YEAR))
    }

    /**
     * Strict parsing rejects out-of-range parts such as month 13, and runCatching turns any
     * ParseException into null.
     */
    private fun parseDateKey(dateKey: String): Date? =
        runCatching {
            SimpleDateFormat(DATE_KEY_PATTERN, Locale.US).apply {
                isLenient = false
                timeZone = UTC
            }.parse(dateKey)
        }.getOrNull()

    /**
     * Builds the key for today shifted by offsetDays in the device's default zone, recomputed on
     * every call.
     */
    private fun shiftedLocalDateKey(offsetDays: Int): String {
        val calendar = Calendar.getInstance(TimeZone.getDefault()).apply {
            add(Calendar.DATE, offsetDays)
        }
        return SimpleDateFormat(DATE_KEY_PATTERN, Locale.US).apply {
            timeZone = TimeZone.getDefault()
        }.format(calendar.time)
    }

    private companion object {
        const val DATE_KEY_PATTERN = "yyyy-MM-dd"
        val UTC: TimeZone = TimeZone.getTimeZone("UTC")
    }
}
