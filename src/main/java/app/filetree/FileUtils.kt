package app.filetree

import java.io.File
import java.nio.charset.Charset

/**
 * Deletes the given [this] and all its children.
 *
 * If [this] denotes an empty directory or a file, then just deletes [this].
 * If [this] does not exist, does nothing and returns true.
 * If any of the files or directories couldn't be deleted, the rest are still deleted and false is returned.
 */
fun File.deleteRecursively(): Boolean {
    var result = true
    // Bottom-up order deletes children before their directory, as File.delete fails on a non-empty
    // directory.
    val iterator = FileTreeIterator(FileTreeWalk(this, FileWalkDirection.BOTTOM_UP))
    while (iterator.hasNext()) {
        val file = iterator.next()
        // A file already gone counts as deleted; delete runs before the && so it is never skipped.
        result = (file.delete() || !file.exists()) && result
    }
    return result
}

/** Reads the entire content of the file as a text using the specified [charset]. */
fun File.readText(charset: Charset): String {
    return inputStream().reader(charset).use{ it.readText()}
}

fun File.getExtension(): String {
    return name.substringAfterLast('.', "")
}

fun File.nameWithoutExtension(): String {
    // A name without a dot is returned whole; "a.tar.gz" gives "a.tar".
    return name.substringBeforeLast(".")
}
