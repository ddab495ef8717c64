package com.bridarex.app.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import com.bridarex.app.host.Host;
import com.bridarex.app.host.WidgetHost;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetBridgeTest {
    private static final String TODAY = LocalDate.now().toString();
    private Host host;
    private Context context;

    @Before
    public void start() throws Exception {
        host = Host.start(new Intent(Intent.ACTION_MAIN), System.out);
        context = host.activity.getApplicationContext();
    }

    private JSONObject call(String method, String options) throws Exception {
        return host.call("WidgetBridge", method, new JSONObject(options));
    }

    @Test
    public void updateSnapshotStoresItUnderPendingHabitsWithItsLocale() throws Exception {
        assertFalse(call("updateSnapshot", "{}").getBoolean("success"));
        assertFalse(call("setLocale", "{\"locale\":\"fr\"}").getBoolean("success"));
        String id = "u::f::h-1::" + TODAY;
        WidgetSnapshotStore.INSTANCE.enqueueHabitMutation(context,
            new PendingHabitMutation(id, "u", "f", "h-1", TODAY, "set", "partial", 3.0, 4.0, "rev-1", "q-1"));

        String snapshot = new JSONObject().put("locale", "nl").put("userId", "u").put("familyId", "f").put("dateKey", TODAY)
            .put("habits", new JSONArray().put(new JSONObject().put("habitId", "h-1").put("dateKey", TODAY)
                .put("interaction", "increment").put("entryRevision", "rev-1"))).toString();
        assertTrue(call("updateSnapshot", new JSONObject().put("json", snapshot).toString()).getBoolean("success"));
        JSONObject stored = new JSONObject(call("getDebugState", "{}").getJSONObject("data").getString("snapshotJson"));
        JSONObject habit = stored.getJSONArray("habits").getJSONObject(0);
        assertEquals(0.75, habit.getDouble("ratio"), 1e-6);
        assertEquals(3.0, habit.getDouble("progress"), 1e-6);
        assertEquals("nl", WidgetSnapshotStore.INSTANCE.readProductLocale(context));

        // Only an acknowledgement of the same queuedAt clears the entry; malformed ones are refused.
        assertFalse(call("clearPendingHabitMutations", "{\"acknowledgementsJson\":\"[{\\\"id\\\"\"}").getBoolean("success"));
        call("clearPendingHabitMutations", new JSONObject().put("acknowledgementsJson",
            new JSONArray().put(new JSONObject().put("id", id).put("queuedAt", "q-0")).toString()).toString());
        assertEquals(1, new JSONArray(call("getPendingHabitMutations", "{}").getJSONObject("data").getString("json")).length());
        call("clearPendingHabitMutations", new JSONObject().put("acknowledgementsJson",
            new JSONArray().put(new JSONObject().put("id", id).put("queuedAt", "q-1")).toString()).toString());
        assertEquals("[]", call("getPendingHabitMutations", "{}").getJSONObject("data").getString("json"));
    }

    @Test
    public void refreshCredentialsScheduleTheWorkThatRedrawsPlacedWidgets() throws Exception {
        WidgetHost.run(host, new JSONObject("{\"host\":\"widget\",\"receiver\":\"TodayWidgetReceiver\",\"size\":\"140x120\"}"));
        // Written without a redraw: only the refresh work's run can bring it to the widget.
        WidgetSnapshotStore.INSTANCE.writeSnapshot(context, new JSONObject().put("userId", "u").put("familyId", "f")
            .put("dateKey", TODAY).put("nextTasks", new JSONArray().put(new JSONObject().put("title", "Refreshed task"))).toString());

        assertFalse(call("setRefreshCredentials", "{\"refreshToken\":\"t\",\"baseUrl\":\"b\",\"userId\":\"u\"}").getBoolean("success"));
        assertTrue(call("setRefreshCredentials", "{\"refreshToken\":\"t\",\"apiKey\":\"k\",\"baseUrl\":\"b\",\"userId\":\"u\"}").getBoolean("success"));
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(WidgetContract.WORK_REFRESH_NAME).get();
        String workId = work.get(0).getId().toString();
        assertEquals(TimeUnit.MINUTES.toMillis(15), (long) CompletableFuture.supplyAsync(() -> ((WorkManagerImpl) WorkManager
            .getInstance(context)).getWorkDatabase().workSpecDao().getWorkSpec(workId).intervalDuration).get());

        int id = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, TodayWidgetReceiver.class))[0];
        long deadline = System.currentTimeMillis() + 20_000;
        List<String> shown = List.of();
        while (!shown.contains("Refreshed task") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shown = WidgetHost.texts(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id));
        }
        assertTrue(shown.toString(), shown.contains("Refreshed task"));

        assertTrue(call("clearRefreshCredentials", "{}").getBoolean("success"));
        work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(WidgetContract.WORK_REFRESH_NAME).get();
        assertEquals(WorkInfo.State.CANCELLED, work.get(0).getState());
    }
}
