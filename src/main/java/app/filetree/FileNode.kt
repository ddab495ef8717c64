/*
 * Hands out files under root, one per call; null means exhausted.
 */
package app.filetree

import java.io.File

abstract class FileNode(val root: File) {

    abstract fun nextFile(): File?
}
