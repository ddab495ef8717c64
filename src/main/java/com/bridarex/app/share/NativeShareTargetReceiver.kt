/*
 * Handles the chooser callback broadcast and publishes its share id with the package of the app
 * the user picked.
 */
package com.bridarex.app.share

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

class NativeShareTargetReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Missing or blank ids are dropped, so listeners only get trimmed, non-empty ids.
        val shareId = intent.getStringExtra(EXTRA_SHARE_ID)?.trim().orEmpty()
        if (shareId.isEmpty()) return

        @Suppress("DEPRECATION")
        val targetPackage = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
            ?.packageName?.trim()?.takeIf { it.isNotEmpty() }

        NativeShareTargetEvents.publish(shareId, targetPackage)
    }

    companion object {
        const val EXTRA_SHARE_ID = "com.bridarex.app.share.SHARE_ID"
    }
}
