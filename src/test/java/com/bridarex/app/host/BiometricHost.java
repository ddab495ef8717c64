/*
 * Plays the device side of biometric authentication for scripted host steps. sensor sets what
 * BiometricManager, KeyguardManager and the package manager's features report. prompt waits for
 * the app to show a BiometricPrompt and answers the current session with the step's result. screen
 * reports the window's FLAG_SECURE and the next activity the app started. Both prompt and screen
 * drain the main looper, so the app's own callbacks run before anything is printed.
 */
package com.bridarex.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.WindowManager;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * The device's biometric sensor and lock screen, played by Robolectric's shadows: which sensor and
 * screen lock the device has, and what the user does at a shown prompt (the androidx prompt runs
 * the framework BiometricPrompt, whose session ShadowBiometricPrompt holds).
 */
final class BiometricHost {
    private BiometricHost() {}

    /** {"host":"biometricSensor","enrolled":true,"deviceSecure":true,"type":"fingerprint"} */
    static void sensor(Host host, JSONObject step) {
        ShadowBiometricManager manager = Shadow.extract(host.activity.getSystemService(BiometricManager.class));
        // "enrolled" decides whether canAuthenticate reports success; a missing key counts as
        // true.
        manager.setCanAuthenticate(step.optBoolean("enrolled", true));
        ShadowKeyguardManager keyguard = Shadow.extract(host.activity.getSystemService(KeyguardManager.class));
        keyguard.setIsDeviceSecure(step.optBoolean("deviceSecure", true));
        String type = step.optString("type", "fingerprint");
        // At most one of the fingerprint and face features is on; a type other than those two
        // turns both off.
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, type.equals("fingerprint"));
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FACE, type.equals("face"));
    }

    /** {"host":"biometric","result":"success"|"failure"|"cancel"|"lockout"}: the user at the shown prompt. */
    static void prompt(Host host, JSONObject step) throws Exception {
        java.io.PrintStream out = host.out;
        // Polls for up to 10 s, draining the looper so the app's posted work that shows the prompt
        // can run.
        long deadline = System.currentTimeMillis() + 10_000;
        while (ShadowBiometricPrompt.getCurrentPrompt() == null && System.currentTimeMillis() < deadline) {
            host.drain();
            Thread.sleep(10);
        }
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        // If no prompt is shown, the step only prints a line and returns, so the script carries on
        // instead of throwing.
        if (prompt == null) {
            out.println("host no biometric prompt is shown");
            return;
        }
        String result = step.getString("result");
        out.println("host biometric prompt \"" + prompt.getTitle() + "\" / \"" + prompt.getSubtitle() + "\": " + result);
        switch (result) {
            case "success":
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                break;
            case "failure": // a finger not recognised: the prompt stays
                ShadowBiometricPrompt.failCurrentSessionOnce();
                break;
            case "cancel":
                // Cancel and lockout end the session with the matching BiometricPrompt error code
                // and message.
                ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
                break;
            case "lockout":
                ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
                break;
            default:
                // An unknown result throws after the line above is printed but before the session
                // is touched.
                throw new IllegalArgumentException("unknown biometric result " + result);
        }
        // Runs the app's callback for the outcome before the step ends.
        host.drain();
    }

    /** {"host":"screen"}: what the user sees: the window's FLAG_SECURE and an activity the app opened. */
    static void screen(Host host) {
        java.io.PrintStream out = host.out;
        host.drain();
        boolean secure = (host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        // getNextStartedActivity consumes the recorded start, so a later screen step reports only
        // activities started after this one.
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        out.println("host screen FLAG_SECURE " + (secure ? "set" : "clear")
            + (started != null ? ", opened " + started.getAction() : ""));
    }
}
