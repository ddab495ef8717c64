/*
 * Yields its root first, then lists it once and yields each child in listing order. It returns
 * null when the children run out.
 */
package app.filetree

import java.io.File

class TopDownFileIterator(file: File) : FileTreeWalkIterator(file) {

    // visit root
    private var rootVisited = false
    // visit children (created as needed)
    private var children: Array<File>? = null
    private var childIndex = 0

    override fun nextFile(): File? {
        if (!rootVisited) {
            rootVisited = true
            return root
        } else if (children != null && childIndex >= children!!.size) {
            return null
        } else {
            val next = if (children == null) {
                val listing = root.listFiles()
                children = listing

                // A null listing (not a directory, or unreadable) or an empty one ends this node
                // right after the root.
                if (listing == null || listing.isEmpty()) {
                    return null
                }

                children!![childIndex++]
            } else {
                children!![childIndex++]
            }
            return next
        }
    }
}
