/*
 * Checks the BiometricAuth plugin end to end under Robolectric. Each test drives the running
 * MainActivity through Host, which posts calls over the bridge and waits for their replies, while
 * Robolectric shadows play the biometric sensor, the prompt, the window and the activity starter.
 * Before each test the sensor can authenticate and the fingerprint feature is present, so every
 * test begins from a usable sensor and changes it as it needs.
 */
package com.bridarex.app.biometric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.provider.Settings;
import android.view.WindowManager;
import com.bridarex.app.host.Host;
import java.io.OutputStream;
import java.io.PrintStream;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class BiometricAuthPluginTest {
    private Host host;
    private ShadowBiometricManager sensor;

    @Before
    public void start() throws Exception {
        host = Host.start(new Intent(Intent.ACTION_MAIN), new PrintStream(OutputStream.nullOutputStream()));
        // The shadow of the activity's BiometricManager; setCanAuthenticate on it decides what the
        // plugin sees as available.
        sensor = Shadow.extract(host.activity.getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(true);
        // With this feature on and the sensor able to authenticate, the test expects the plugin to
        // report "fingerprint" as the type.
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
    }

    @Test
    public void availabilityAndTypesFollowTheSensor() throws Exception {
        JSONObject available = data("isAvailable", null);
        assertTrue(available.getBoolean("available"));
        assertEquals("fingerprint", available.getString("biometryType"));
        assertEquals("fingerprint", data("getSupportedTypes", null).getJSONArray("types").getString(0));
        // Turning the sensor off after the first checks shows that both calls read the sensor each
        // time: the type becomes "none" and the list of types is empty.
        sensor.setCanAuthenticate(false);
        assertEquals("none", data("isAvailable", null).getString("biometryType"));
        assertEquals(0, data("getSupportedTypes", null).getJSONArray("types").length());
    }

    @Test
    public void authenticateResolvesWhatTheUserDidAtThePrompt() throws Exception {
        assertTrue(authenticate(null).getBoolean("success"));
        // A cancelled prompt still resolves the call, with success false and the error name inside
        // data.
        JSONObject cancelled = authenticate(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED);
        assertFalse(cancelled.getBoolean("success"));
        assertEquals("cancelled", cancelled.getString("error"));
    }

    @Test
    public void privacyScreenSetsAndClearsFlagSecure() throws Exception {
        data("setPrivacyScreen", new JSONObject().put("enabled", true));
        // Nonzero only when the FLAG_SECURE bit is set in the window's flags.
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        data("setPrivacyScreen", new JSONObject().put("enabled", false));
        assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void openSettingsOpensTheSecuritySettings() throws Exception {
        assertTrue(data("openSettings", null).getBoolean("opened"));
        // The intent the activity started last, which Robolectric records instead of launching it.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
    }

    /** authenticate; the user passes the prompt (error null) or ends it with the error. */
    private JSONObject authenticate(Integer error) throws Exception {
        // Posted without waiting, because the reply comes only after the prompt below has been
        // answered.
        String id = host.post("BiometricAuth", "authenticate", new JSONObject());
        // Runs main-looper work until the plugin has shown a prompt, sleeping 10 ms between looks,
        // for at most 10 s of real time.
        for (long end = System.currentTimeMillis() + 10_000; ShadowBiometricPrompt.getCurrentPrompt() == null && System.currentTimeMillis() < end; ) {
            host.drain();
            Thread.sleep(10);
        }
        if (error == null) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(error, "Cancelled");
        }
        // Waits up to 10 s and reads the result from data for both outcomes.
        return host.awaitReply(id, 10_000).getJSONObject("data");
    }

    /**
     * Calls and waits up to 20 s. A reply without a data object yields an empty one, so callers
     * always read fields from an object.
     */
    private JSONObject data(String method, JSONObject options) throws Exception {
        JSONObject reply = host.call("BiometricAuth", method, options);
        return reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data");
    }
}
