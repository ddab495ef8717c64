/*
 * Checks the InvitationInstall plugin through a Host started with a main-launch intent.
 * getInvitation reads an invite code from the install referrer, and acknowledgeInvitation clears
 * it. Each test installs a referrer string with PlayReferrerService before asking, and
 * invitation() unwraps the reply's data.
 */
package com.bridarex.app.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.bridarex.app.host.Host;
import com.bridarex.standin.PlayReferrerService;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InvitationInstallPluginTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = Host.start(new Intent(Intent.ACTION_MAIN), System.out);
    }

    @Test
    public void returnsTheReferrersCodeAndForgetsItAfterAcknowledge() throws Exception {
        PlayReferrerService.install("utm_source=x&bridarex_invite=ABCD2345");
        // The value after bridarex_invite comes back unchanged as the code; after the
        // acknowledgement, the same call gives an empty string rather than no key.
        assertEquals("ABCD2345", invitation().getString("code"));
        assertTrue(host.call("InvitationInstall", "acknowledgeInvitation", null).getBoolean("success"));
        assertEquals("", invitation().getString("code"));
    }

    @Test
    public void aReferrerWithoutAValidCodeGivesNoneAndIsNotReadAgain() throws Exception {
        PlayReferrerService.install("utm_source=x&bridarex_invite=ABCD1O23");
        // ABCD1O23 is not accepted as a code. The next install shows the referrer is not read
        // again: a valid code installed afterwards still yields an empty string.
        assertEquals("", invitation().getString("code"));
        PlayReferrerService.install("utm_source=x&bridarex_invite=ABCD2345");
        assertEquals("", invitation().getString("code"));
    }

    @Test
    public void withoutThePlayStoreThereIsNoCode() throws Exception {
        // With nothing installed, the data has no code key at all, unlike the empty string after
        // an acknowledgement or a refused code.
        assertFalse(invitation().has("code"));
    }

    private JSONObject invitation() throws Exception {
        JSONObject reply = host.call("InvitationInstall", "getInvitation", null);
        // The whole reply is the failure message, so a failed call shows its error.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }
}
