/*
 * Exposes device authentication to the Capacitor JavaScript layer through capability checks, a
 * system biometric or device-credential prompt, a screenshot-blocking window flag and a jump to
 * security settings. The three can* helpers feed isAvailable and getSupportedTypes. authenticate
 * rechecks canAuthenticateForAppLock on the UI thread before it builds a BiometricPrompt. Its
 * failures are resolved rather than rejected, with success false and an error string from
 * mapError, so JavaScript must inspect the result object.
 */
package com.bridarex.app.biometric

import androidx.core.content.ContextCompat

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.view.WindowManager

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.os.ExecutorCompat

import com.bridarex.app.R
import com.bridarex.app.withBridaRexLocale
import com.bridarex.app.widgets.WidgetSnapshotStore
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.util.concurrent.Executor

@CapacitorPlugin(name = "BiometricAuth")
class BiometricAuthPlugin : Plugin() {
    // Reported to JavaScript by isAvailable.
    private val pluginVersion = "2026-07-04-native-prompt-rpc"

    /**
     * Picks a label from hardware features, not from what is enrolled, and fingerprint wins when
     * both exist; for example, a device with fingerprint and face gives "fingerprint".
     * FEATURE_FACE is only queried on API 29+.
     */
    private fun biometryType(context: Context): String {
        val packageManager = context.packageManager
        val hasFingerprint = packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
        val hasFace = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)
        return when {
            hasFingerprint -> "fingerprint"
            hasFace -> "face"
            else -> "biometric"
        }
    }

    /**
     * True when strong or weak biometrics can be used right now; weak alone is enough.
     */
    private fun canAuthenticateBiometric(context: Context): Boolean {
        val manager = BiometricManager.from(context)
        return manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS ||
            manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Reports whether a PIN, pattern or password is set; a missing KeyguardManager yields false
     * through the safe cast and null comparison.
     */
    private fun canAuthenticateWithDeviceCredential(context: Context): Boolean {
        val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        return keyguard?.isDeviceSecure == true
    }

    /**
     * On API 30+ it asks for the same weak-biometric-or-credential set that authenticate allows;
     * on older versions the two separate checks are ORed instead.
     */
    private fun canAuthenticateForAppLock(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager.from(context)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL) ==
                BiometricManager.BIOMETRIC_SUCCESS
        } else {
            canAuthenticateBiometric(context) || canAuthenticateWithDeviceCredential(context)
        }
    }

    /**
     * Collapses BiometricPrompt error codes into the strings JavaScript handles; any unlisted
     * code, such as a timeout, becomes "failed".
     */
    private fun mapError(errorCode: Int): String {
        return when (errorCode) {
            BiometricPrompt.ERROR_CANCELED,
            BiometricPrompt.ERROR_USER_CANCELED,
            BiometricPrompt.ERROR_NEGATIVE_BUTTON -> "cancelled"
            BiometricPrompt.ERROR_LOCKOUT,
            BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> "lockedOut"
            BiometricPrompt.ERROR_HW_NOT_PRESENT,
            BiometricPrompt.ERROR_HW_UNAVAILABLE,
            BiometricPrompt.ERROR_NO_BIOMETRICS,
            BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> "unavailable"
            else -> "failed"
        }
    }

    /**
     * Lists at most one type and only when biometrics are usable, so a device with just a
     * credential yields an empty array.
     */
    @PluginMethod
    fun getSupportedTypes(call: PluginCall) {
        val context = context
        val types = JSArray()
        if (canAuthenticateBiometric(context)) {
            types.put(biometryType(context))
        }
        call.resolve(JSObject().put("types", types))
    }

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        val context = context
        val biometricAvailable = canAuthenticateBiometric(context)
        val deviceCredentialAvailable = canAuthenticateWithDeviceCredential(context)
        // "available" covers biometrics or credential, and the other flags break it down;
        // biometryType is "none" when no biometric is usable even if the hardware exists.
        call.resolve(
            JSObject()
                .put("available", canAuthenticateForAppLock(context))
                .put("biometryAvailable", biometricAvailable)
                .put("deviceCredentialAvailable", deviceCredentialAvailable)
                .put("biometryType", if (biometricAvailable) biometryType(context) else "none")
                .put("pluginVersion", pluginVersion),
        )
    }

    @PluginMethod
    fun authenticate(call: PluginCall) {
        // Without an activity no prompt can be shown, so the call resolves as unavailable instead
        // of rejecting.
        val activity = activity
        if (activity == null) {
            call.resolve(JSObject().put("success", false).put("error", "unavailable"))
            return
        }

        // Default texts are resolved in the locale read from the widget snapshot; title and
        // subtitle share the same default string.
        val localized =
            context.withBridaRexLocale(WidgetSnapshotStore.readSnapshot(context).locale)
        val reason = call.getString("reason") ?: localized.getString(R.string.biometric_unlock_bridarex)
        val title = call.getString("title") ?: localized.getString(R.string.biometric_unlock_bridarex)

        // The prompt is created and shown on the main thread, and availability is checked again
        // there, after the dispatch.
        activity.runOnUiThread {
            try {
                if (!canAuthenticateForAppLock(activity)) {
                    call.resolve(JSObject().put("success", false).put("error", "unavailable"))
                    return@runOnUiThread
                }

                val executor: Executor =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        ContextCompat.getMainExecutor(activity)
                    } else {
                        ExecutorCompat.create(Handler(activity.mainLooper))
                    }
                val prompt = BiometricPrompt(
                    activity,
                    executor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        // Called for terminal errors, including user cancellation, and ends the
                        // call with the mapped code.
                        override fun onAuthenticationError(
                            errorCode: Int,
                            errString: CharSequence,
                        ) {
                            call.resolve(
                                JSObject()
                                    .put("success", false)
                                    .put("error", mapError(errorCode)),
                            )
                        }

                        // A single rejected attempt keeps the prompt open for retry, so the call
                        // stays pending until success or error.
                        override fun onAuthenticationFailed() {}

                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            call.resolve(JSObject().put("success", true))
                        }
                    },
                )
                val infoBuilder = BiometricPrompt.PromptInfo.Builder()
                infoBuilder.setTitle(title)
                infoBuilder.setSubtitle(reason)
                // API 30+ takes an explicit authenticator set, while older versions use the
                // deprecated credential flag; no negative button is set because the credential
                // option replaces it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    infoBuilder.setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_WEAK or
                            BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                } else {
                    infoBuilder.setDeviceCredentialAllowed(true)
                }
                prompt.authenticate(infoBuilder.build())
            } catch (error: Throwable) {
                call.resolve(JSObject().put("success", false).put("error", "failed"))
            }
        }
    }

    @PluginMethod
    fun setPrivacyScreen(call: PluginCall) {
        // A missing "enabled" means off; FLAG_SECURE blocks screenshots and hides the window
        // content in recent-app previews.
        val enabled = call.getBoolean("enabled", false) ?: false
        val activity = activity
        if (activity == null) {
            call.resolve()
            return
        }
        activity.runOnUiThread {
            if (enabled) {
                activity.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
            call.resolve()
        }
    }

    /**
     * Tries security settings first and falls back to the main settings screen; NEW_TASK lets a
     * non-activity context start the intent.
     */
    @PluginMethod
    fun openSettings(call: PluginCall) {
        val context = context
        try {
            context.startActivity(
                Intent(Settings.ACTION_SECURITY_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
            )
            call.resolve(JSObject().put("opened", true))
        } catch (error: Throwable) {
            try {
                context.startActivity(
                    Intent(Settings.ACTION_SETTINGS).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    },
                )
                call.resolve(JSObject().put("opened", true))
            } catch (fallbackError: Throwable) {
                // Reported only when both intents fail to start.
                call.resolve(JSObject().put("opened", false))
            }
        }
    }
}
