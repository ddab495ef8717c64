/*
 * Finishes the biometric step that unlocks offline documents. On success it mints a random token,
 * stores only its hash with an idle expiry in the plugin's shared grant, and returns the raw token
 * to JavaScript. The generation captured when the prompt was shown guards against stale prompts.
 * An error, leaving the offline page or a non-resumed activity revokes that generation's grant and
 * rejects the call.
 */
package com.bridarex.app.documents

import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

import java.util.Locale
import java.util.UUID

class OfflineAccessPromptCallback(
    private val plugin: DocumentOfflineStoragePlugin,
    private val hostActivity: FragmentActivity,
    private val authorizationGeneration: Long,
    private val call: PluginCall,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        plugin.revokeOfflineAccessGrant(authorizationGeneration)
        call.reject("UNAVAILABLE", "UNAVAILABLE")
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        if (!plugin.isOfflineDocumentPage() ||
            !hostActivity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            plugin.revokeOfflineAccessGrant(authorizationGeneration)
            call.reject("UNAVAILABLE", "UNAVAILABLE")
            return
        }

        // Two lowercase UUID strings joined give a 72-character token.
        val token = (UUID.randomUUID().toString().lowercase(Locale.ROOT) + UUID.randomUUID().toString().lowercase(Locale.ROOT))
        val granted = synchronized(plugin.offlineGrantLock) {
            // Only commit the grant if no newer authorization has replaced this one.
            if (plugin.offlineGrantGeneration != authorizationGeneration) {
                false
            } else {
                plugin.offlineAccessGrant = DocumentOfflineStoragePlugin.OfflineAccessGrant(
                    plugin.hash(token),
                    System.currentTimeMillis() + DocumentOfflineStoragePlugin.OFFLINE_GRANT_IDLE_MS,
                )
                true
            }
        }

        if (!granted) {
            call.reject("UNAVAILABLE", "UNAVAILABLE")
            return
        }

        // expiresInSeconds is a fixed 120 and does not read OFFLINE_GRANT_IDLE_MS.
        call.resolve(
            JSObject()
                .put("accessToken", token)
                .put("expiresInSeconds", 120L),
        )
    }
}
