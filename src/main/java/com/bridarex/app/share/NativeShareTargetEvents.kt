/*
 * Relays share-target events from the receiver to whichever single listener is currently attached.
 */
package com.bridarex.app.share

object NativeShareTargetEvents {
    @Volatile
    private var listener: ((String, String?) -> Unit)? = null

    fun attach(next: (String, String?) -> Unit) {
        listener = next
    }

    fun detach(current: (String, String?) -> Unit) {
        // Identity check, so a late detach cannot remove a newer listener.
        if (listener === current) {
            listener = null
        }
    }

    fun publish(shareId: String, targetPackage: String?) {
        listener?.invoke(shareId, targetPackage)
    }
}
