/*
 * Walks a file tree lazily with a stack of nodes, one for each directory being traversed. Each
 * step asks the top node for a file and pops nodes that are exhausted. It pushes a new node for
 * each subdirectory met, and the walk's direction picks the node type that orders a directory
 * against its contents.
 */
package app.filetree

import java.io.File
import java.util.ArrayDeque

class FileTreeIterator(private val walk: FileTreeWalk) : AbstractIterator<File>() {

    private val stack = ArrayDeque<FileNode>()

    init {
        val rootFile = walk.start as File
        if (rootFile.isDirectory) {
            stack.push(createNode(rootFile))
        } else if (rootFile.isFile) {
            stack.push(SingleFileNode(rootFile))
        } else {
            // Neither a directory nor a file, so the walk yields nothing.
            done()
        }
    }

    override fun computeNext() {
        val state = nextFile()
        if (state != null) {
            setNext(state)
        } else {
            done()
        }
    }

    private tailrec fun nextFile(): File? {
        val topNode = stack.peek() ?: return null

        val nextFile = topNode.nextFile()
        return if (nextFile == null) {
            stack.pop()
            nextFile()
        } else {
            // A node returning its own root means the directory itself is due, so it is emitted
            // instead of being expanded again.
            if (nextFile == topNode.root || !nextFile.isDirectory || stack.size >= Int.MAX_VALUE) {
                nextFile
            } else {
                stack.push(createNode(nextFile))
                nextFile()
            }
        }
    }

    private fun createNode(root: File): FileTreeWalkIterator {
        return when (walk.direction as FileWalkDirection) {
            FileWalkDirection.TOP_DOWN -> TopDownFileIterator(root)
            FileWalkDirection.BOTTOM_UP -> BottomUpFileIterator(root)
        }
    }
}
