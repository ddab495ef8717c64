/*
 * Yields a directory's children in listing order and then the directory itself. FileTreeIterator
 * expands each child directory, so a directory's contents come before the directory.
 */
package app.filetree

import java.io.File

class BottomUpFileIterator(file: File) : FileTreeWalkIterator(file) {

    // visit root
    private var rootVisited = false
    // visit children (created as needed)
    private var children: Array<File>? = null
    private var childIndex = 0
    // set when the children could not be listed
    private var failed = false

    override fun nextFile(): File? {
        // Lists only once; a null listing (not a directory, or unreadable) sets failed, so only
        // the root is returned.
        if (!failed && children == null) {
            children = root.listFiles()
            if (children == null) {
                failed = true
            }
        }
        val children = children
        if (children != null && childIndex < children.size) {
            return children[childIndex++]
        }
        if (!rootVisited) {
            rootVisited = true
            return root
        }
        return null
    }
}
