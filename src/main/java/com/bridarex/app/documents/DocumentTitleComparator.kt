/*
 * Orders located offline containers by manifest title, ignoring case through root-locale
 * lowercasing so the order does not vary with device language.
 */
package com.bridarex.app.documents

import java.util.Comparator
import java.util.Locale

class DocumentTitleComparator :
    Comparator<DocumentOfflineStoragePlugin.LocatedContainer> {
    override fun compare(
        a: DocumentOfflineStoragePlugin.LocatedContainer,
        b: DocumentOfflineStoragePlugin.LocatedContainer,
    ): Int =
        a.manifest.title.lowercase(Locale.ROOT).compareTo(b.manifest.title.lowercase(Locale.ROOT))
}
