/*
 * Calls WidgetBridge methods through Host.call with JSON options and checks each reply's "success"
 * flag and "data" payload. Each test gets a fresh host from the @Before step, and its printed
 * output is captured so refreshWork can cut out just what one step added. One test covers how a
 * stored snapshot picks up a queued habit mutation and its locale, and how acknowledgements clear
 * that queue. The other covers how refresh credentials enqueue, and later cancel, the work that
 * redraws a placed widget.
 */
package com.bridarex.app.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import com.bridarex.app.host.Host;
import com.bridarex.app.host.WidgetHost;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetBridgeTest {
    /**
     * The device's date, so the snapshot and the queued mutation fall on the current day.
     */
    private static final String TODAY = LocalDate.now().toString();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Host host;
    private Context context;

    @Before
    public void start() throws Exception {
        // The print stream flushes on each println, so printed.size() is current when refreshWork
        // reads it.
        host = Host.start(new Intent(Intent.ACTION_MAIN), new PrintStream(printed, true, StandardCharsets.UTF_8));
        context = host.activity.getApplicationContext();
    }

    private JSONObject call(String method, String options) throws Exception {
        return host.call("WidgetBridge", method, new JSONObject(options));
    }

    @Test
    public void updateSnapshotStoresItUnderPendingHabitsWithItsLocale() throws Exception {
        // With no snapshot given, updateSnapshot reports failure, and the locale "fr" is refused
        // as well.
        assertFalse(call("updateSnapshot", "{}").getBoolean("success"));
        assertFalse(call("setLocale", "{\"locale\":\"fr\"}").getBoolean("success"));
        // The mutation id joins user, family, habit and date with "::".
        String id = "u::f::h-1::" + TODAY;
        // A queued "set" mutation for h-1 on TODAY with status "partial", values 3.0 and 4.0, base
        // revision rev-1 and queuedAt q-1.
        WidgetSnapshotStore.INSTANCE.enqueueHabitMutation(context,
            new PendingHabitMutation(id, "u", "f", "h-1", TODAY, "set", "partial", 3.0, 4.0, "rev-1", "q-1"));

        String snapshot = new JSONObject().put("locale", "nl").put("userId", "u").put("familyId", "f").put("dateKey", TODAY)
            .put("habits", new JSONArray().put(new JSONObject().put("habitId", "h-1").put("dateKey", TODAY)
                .put("interaction", "increment").put("entryRevision", "rev-1"))).toString();
        assertTrue(call("updateSnapshot", new JSONObject().put("json", snapshot).toString()).getBoolean("success"));
        JSONObject stored = new JSONObject(call("getDebugState", "{}").getJSONObject("data").getString("snapshotJson"));
        JSONObject habit = stored.getJSONArray("habits").getJSONObject(0);
        // The snapshot itself carries no progress for h-1, so the stored values come from the
        // queued mutation: 3.0 of 4.0 gives 3 / 4 = 0.75.
        assertEquals(0.75, habit.getDouble("ratio"), 1e-6);
        assertEquals(3.0, habit.getDouble("progress"), 1e-6);
        assertEquals("nl", WidgetSnapshotStore.INSTANCE.readProductLocale(context));

        // Only an acknowledgement of the same queuedAt clears the entry; malformed ones are refused.
        assertFalse(call("clearPendingHabitMutations", "{\"acknowledgementsJson\":\"[{\\\"id\\\"\"}").getBoolean("success"));
        // queuedAt "q-0" does not match the queued "q-1", so the entry stays, as the length check
        // of 1 shows.
        call("clearPendingHabitMutations", new JSONObject().put("acknowledgementsJson",
            new JSONArray().put(new JSONObject().put("id", id).put("queuedAt", "q-0")).toString()).toString());
        assertEquals(1, new JSONArray(call("getPendingHabitMutations", "{}").getJSONObject("data").getString("json")).length());
        // This acknowledgement carries the same id and queuedAt "q-1", so the queue becomes empty.
        call("clearPendingHabitMutations", new JSONObject().put("acknowledgementsJson",
            new JSONArray().put(new JSONObject().put("id", id).put("queuedAt", "q-1")).toString()).toString());
        assertEquals("[]", call("getPendingHabitMutations", "{}").getJSONObject("data").getString("json"));
    }

    @Test
    public void refreshCredentialsScheduleTheWorkThatRedrawsPlacedWidgets() throws Exception {
        // A Today widget is placed first so the scheduled work has a widget to redraw.
        WidgetHost.run(host, new JSONObject("{\"host\":\"widget\",\"receiver\":\"TodayWidgetReceiver\",\"size\":\"140x120\"}"));
        // Without apiKey, the credentials are refused.
        assertFalse(call("setRefreshCredentials", "{\"refreshToken\":\"t\",\"baseUrl\":\"b\",\"userId\":\"u\"}").getBoolean("success"));
        assertTrue(call("setRefreshCredentials", "{\"refreshToken\":\"t\",\"apiKey\":\"k\",\"baseUrl\":\"b\",\"userId\":\"u\"}").getBoolean("success"));
        String work = refreshWork();
        // The printed text must show the work enqueued and, when run, redrawing the placed Today
        // widget.
        assertTrue(work, work.contains(": ENQUEUED") && work.contains("15 min later: redrew TodayWidgetReceiver"));

        assertTrue(call("clearRefreshCredentials", "{}").getBoolean("success"));
        // Clearing the credentials cancels that work.
        assertTrue(refreshWork().contains(": CANCELLED"));
    }

    private String refreshWork() throws Exception {
        // The byte count taken before the call marks where this step's output starts, so only the
        // new text is decoded.
        int from = printed.size();
        WidgetHost.refreshWork(host);
        return new String(printed.toByteArray(), from, printed.size() - from, StandardCharsets.UTF_8);
    }
}
