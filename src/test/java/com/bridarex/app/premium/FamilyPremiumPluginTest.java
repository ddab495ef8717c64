/*
 * Checks that each of five GoogleFamilyPremium methods fails with "Store purchases unavailable",
 * even when it is given an account id and a yearly base plan.
 */
package com.bridarex.app.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import com.bridarex.app.host.Host;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FamilyPremiumPluginTest {
    @Test
    public void everyMethodRejectsStorePurchasesUnavailable() throws Exception {
        Host host = Host.start(new Intent(Intent.ACTION_MAIN), System.out);
        JSONObject purchase = new JSONObject().put("obfuscatedAccountId", "0f8e2c1a-5b7d-4e3f-9a6b-1c2d3e4f5a6b").put("basePlanId", "yearly");
        for (String method : new String[] {"getProduct", "getProducts", "purchase", "transactions", "manageSubscriptions"}) {
            JSONObject reply = host.call("GoogleFamilyPremium", method, purchase);
            assertFalse(reply.toString(), reply.getBoolean("success"));
            // The method name is the assertion message, so a failure names the method that did not
            // give this error.
            assertEquals(method, "Store purchases unavailable", reply.getJSONObject("error").getString("message"));
        }
    }
}
