package com.bridarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import androidx.appcompat.app.AppCompatDelegate;
import com.bridarex.app.host.Host;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithAllPluginsAndSetsAppearance() throws Exception {
        Host host = Host.start(new Intent(Intent.ACTION_MAIN), System.out);
        assertEquals(16, host.appPlugins().size());

        JSONObject dark = host.call("BridaRexAppearance", "setMode", new JSONObject().put("mode", "dark"));
        assertTrue(dark.toString(), dark.getBoolean("success"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, host.activity.getDelegate().getLocalNightMode());
        assertEquals("dark", host.activity.getSharedPreferences("bridarex_appearance", 0).getString("mode", null));

        JSONObject sepia = host.call("BridaRexAppearance", "setMode", new JSONObject().put("mode", "sepia"));
        assertFalse(sepia.toString(), sepia.getBoolean("success"));
    }
}
