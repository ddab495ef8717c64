/*
 * Drives the share-import bridge through the Host harness. A shared text reaches the host either
 * as the start intent or later through ShareHost.shareIntent. The claim and clear helpers call
 * claimPendingShare and clearPendingShare by name and read the reply's "data" object. A claim by
 * one user blocks another user's claim and clear until the first user clears the share by its id;
 * after that, a claim reads empty.
 */
package com.bridarex.app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import com.bridarex.app.host.Host;
import com.bridarex.app.host.ShareHost;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareImportTest {
    @Test
    public void aLinkSharedAtStartIsClaimedOnceThenReadsEmpty() throws Exception {
        Host host = Host.start(new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Rezept: https://r.example.org/1, lecker"), System.out);
        JSONObject claimed = claim(host, "user-1");
        assertEquals("claimed", claimed.getString("status"));
        JSONObject share = new JSONObject(claimed.getString("json"));
        assertEquals("https://r.example.org/1", share.getString("url"));
        assertEquals("blocked", claim(host, "user-2").getString("status"));
        // A clear by another owner is not acknowledged and leaves the share in place, so the
        // owner's own clear on the next line still succeeds.
        assertFalse(clear(host, "user-2", share.getString("id")).getBoolean("acknowledged"));
        assertEquals(true, clear(host, "user-1", share.getString("id")).getBoolean("acknowledged"));
        assertEquals("empty", claim(host, "user-1").getString("status"));
    }

    @Test
    public void aLinkSharedLaterRecordsItsSenderAndTextWithoutALinkIsIgnored() throws Exception {
        Host host = Host.start(new Intent(Intent.ACTION_MAIN), System.out);
        ShareHost.shareIntent(host, new JSONObject("{text:'https://a.example.org/x',from:'com.example.browser',package:'com.bridarex.app'}"));
        // A text with no link adds no share, so the claim below still returns the browser's link.
        ShareHost.shareIntent(host, new JSONObject("{text:'nur Text',from:'com.example.chat'}"));
        JSONObject share = new JSONObject(claim(host, "user-1").getString("json"));
        assertEquals("https://a.example.org/x", share.getString("url"));
        assertEquals("com.example.browser", share.getString("sourceApp"));
    }

    /**
     * Every call from this test uses family "fam-1", so only the owner differs between claims.
     */
    private static JSONObject claim(Host host, String owner) throws Exception {
        return host.call("ShareImportBridge", "claimPendingShare",
            new JSONObject().put("ownerUserId", owner).put("familyId", "fam-1")).getJSONObject("data");
    }

    private static JSONObject clear(Host host, String owner, String id) throws Exception {
        return host.call("ShareImportBridge", "clearPendingShare",
            new JSONObject().put("ownerUserId", owner).put("familyId", "fam-1").put("id", id)).getJSONObject("data");
    }
}
