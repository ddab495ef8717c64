package app.filetree

import java.io.File

class FileTreeWalk: Sequence<File> {

    val direction: Any // FileWalkDirection for a file tree walk
    val start: Any
    val kind: Int // 0 walks a file tree, other values serve other sequences

    /** Creates instance of walker given [start] file and [direction]. */
    constructor(start: File, direction: FileWalkDirection) {
        kind = 0
        this.start = start
        this.direction = direction
    }

    constructor(start: Any, direction: f9.c_2<Any>, kind: Int) {
        this.kind = kind
        this.start = start
        this.direction = direction
    }

    /**
     * Kind 0 needs start to be a File and direction a FileWalkDirection, since FileTreeIterator
     * casts both.
     */
    override fun iterator() = when (kind) {
        0 -> {
            FileTreeIterator(this)
        }
        1 -> n9.d_2(this)
        else -> n9.k_2(this)
    }
}
