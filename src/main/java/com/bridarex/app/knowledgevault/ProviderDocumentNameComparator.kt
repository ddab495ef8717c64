/*
 * Sorts provider documents by name ignoring case, lowercasing both names with the root locale so
 * device language cannot change the order.
 */
package com.bridarex.app.knowledgevault

import java.util.Locale

class ProviderDocumentNameComparator : Comparator<KnowledgeVaultFolderPlugin.ProviderDocument> {
    override fun compare(
        a: KnowledgeVaultFolderPlugin.ProviderDocument,
        b: KnowledgeVaultFolderPlugin.ProviderDocument,
    ): Int = a.name.lowercase(Locale.ROOT)
        .compareTo(b.name.lowercase(Locale.ROOT))
}
