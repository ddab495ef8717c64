/*
 * Picks a supported language from a locale string and applies it to a context.
 */
package com.bridarex.app

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

/**
 * Keeps the lowercased text after the first hyphen or underscore and accepts only de or nl: en_NL
 * gives nl, de gives de.
 */
fun normalizeBridaRexLocale(locale: String?): String? =
    locale?.trim()?.replace('_', '-')?.let { it.substringAfter('-', it) }?.lowercase()?.takeIf {
        it == "de" || it == "nl"
    }

fun Context.withBridaRexLocale(locale: String?): Context {
    val language = normalizeBridaRexLocale(locale) ?: return this
    if (resources.configuration.locales[0]?.language == language) return this
    val configuration = Configuration(resources.configuration).apply { setLocale(Locale.forLanguageTag(language)) }
    return createConfigurationContext(configuration)
}
