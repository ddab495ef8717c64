/*
 * Runs the widgets through WidgetHost events on a fresh Host and checks the text each event
 * prints. A "widget" event draws a receiver at a given size, "widgetSnapshot" loads a snapshot
 * file, and "widgetTap" taps a row by its text. The event helper returns only the output of that
 * one event. The tests check rows drawn from the example snapshot, stale and unreadable snapshots,
 * and German day labels. They also check that a tap queues an entry, which the test reads back
 * through the WidgetBridge pending methods, and redraws without the tapped row.
 */
package com.bridarex.app.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.bridarex.app.host.Host;
import com.bridarex.app.host.WidgetHost;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The widgets as the launcher shows them and as the user taps them (host events of the start). */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Host host;

    @Before
    public void start() throws Exception {
        host = Host.start(new Intent(Intent.ACTION_MAIN), new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    /** Runs a widget host event and returns what it printed. */
    private String event(String json) throws Exception {
        // Output before the event is skipped by starting at the current byte count of the buffer.
        int from = printed.size();
        WidgetHost.run(host, new JSONObject(json));
        return new String(printed.toByteArray(), from, printed.size() - from, StandardCharsets.UTF_8);
    }

    private String widget(String receiver, String size) throws Exception {
        // The JSON is built by concatenation, so receiver and size must not contain quotes.
        return event("{\"host\":\"widget\",\"receiver\":\"" + receiver + "\",\"size\":\"" + size + "\"}");
    }

    @Test
    public void widgetsDrawTheStoredSnapshotAtEachSize() throws Exception {
        // Placed before any snapshot: no data; the snapshot then reaches the running session.
        assertTrue(widget("TasksWidgetReceiver", "250x320").contains("Noch keine Daten"));
        // The snapshot is loaded while the widget is already placed, and the next draw uses it.
        event("{\"host\":\"widgetSnapshot\",\"file\":\"examples/widget-snapshot.json\"}");
        // 8 task rows (2 overdue first), past Glance's 10 children a container.
        assertTrue(widget("TasksWidgetReceiver", "250x320").contains(
            "Pay the electricity bill | Return library books | Water the plants | Call the dentist | Buy birthday card"
                + " | Empty the dishwasher | Walk the dog | Sort the mail\n"));
        // A drawn row's parts are joined by " | ", with "[ ] " standing for an unchecked box.
        assertTrue(widget("ShoppingWidgetReceiver", "250x260").contains("Butter | [ ]  | Eggs | 10\n"));
        String calendar = widget("CalendarWidgetReceiver", "250x320");
        assertTrue(calendar, calendar.contains("Parents evening | Übermorgen") && calendar.endsWith("Grandma visits\n"));
        // Medium Today: two overdue rows and one event, each section in full.
        assertTrue(widget("TodayWidgetReceiver", "250x120").endsWith(
            "Überfällig | [ ]  | Pay the electricity bill | [ ]  | Return library books | Termine heute | 07:45 | School run\n"));

        // A snapshot dated 2024-01-01 is stored; the Today widget then marks its data as out of
        // date.
        host.call("WidgetBridge", "updateSnapshot", new JSONObject().put("json",
            "{\"userId\":\"user-1\",\"familyId\":\"family-1\",\"dateKey\":\"2024-01-01\"}"));
        assertTrue(widget("TodayWidgetReceiver", "140x120").contains("Daten veraltet | Nicht aktuell"));
        // The snapshot text here is cut off; its reply is not checked, and the widget then shows
        // no data.
        host.call("WidgetBridge", "updateSnapshot", new JSONObject().put("json", "{\"userId\": "));
        assertTrue(widget("ShoppingWidgetReceiver", "140x120").contains("Noch keine Daten"));
    }

    @Test
    public void agendaDaysAreNamedAfterTheDeviceDate() {
        WidgetStrings strings = new WidgetStrings(host.activity, "de");
        // The day after the device's date is labelled "Morgen" in German.
        assertTrue(strings.agendaDayLabel(java.time.LocalDate.now().plusDays(1).toString(), true).startsWith("Morgen · "));
    }

    @Test
    public void tapsQueueTheirEntryAndRedrawWithoutTheItem() throws Exception {
        event("{\"host\":\"widgetSnapshot\",\"file\":\"examples/widget-snapshot.json\"}");
        // Each tap names a receiver, size and row text, and the widget is drawn at that same size
        // before the tap.
        widget("TodayWidgetReceiver", "250x260");
        String task = event("{\"host\":\"widgetTap\",\"receiver\":\"TodayWidgetReceiver\",\"size\":\"250x260\",\"text\":\"Water the plants\",\"check\":true}");
        // The tap runs CompleteTaskAction, the count rises to 2 of 8, and the tapped task is no
        // longer drawn as a row.
        assertTrue(task, task.contains("runs CompleteTaskAction") && task.contains("2 von 8 erledigt") && !task.contains("| Water the plants"));
        assertTrue(pending("getPendingCompletions").contains("\"instanceId\":\"ti-1\""));

        widget("ShoppingWidgetReceiver", "250x260");
        String item = event("{\"host\":\"widgetTap\",\"receiver\":\"ShoppingWidgetReceiver\",\"size\":\"250x260\",\"text\":\"Milk\",\"check\":true}");
        assertTrue(item, item.contains("6 offene Artikel") && !item.contains("| Milk"));
        // The queued shopping toggle carries the item's id, board and board item from the example
        // snapshot.
        assertTrue(pending("getPendingShoppingToggles").contains("\"id\":\"s-1\",\"boardId\":\"board-1\",\"sourceType\":\"board\",\"boardItemId\":\"bi-1\""));

        widget("HabitsWidgetReceiver", "250x260");
        // Unlike the task and shopping taps, this habit tap sends no "check".
        String habit = event("{\"host\":\"widgetTap\",\"receiver\":\"HabitsWidgetReceiver\",\"size\":\"250x260\",\"text\":\"Read\"}");
        assertTrue(habit, habit.contains("runs CompleteHabitAction") && habit.contains("2 von 4 erledigt"));
        // The queued mutation id starts with user, family and habit joined by "::", with the date
        // following.
        assertTrue(pending("getPendingHabitMutations").contains("\"id\":\"user-1::family-1::h-1::"));

        // Rows without an action of their own open the app at their link.
        String open = event("{\"host\":\"widgetTap\",\"receiver\":\"HabitsWidgetReceiver\",\"size\":\"250x260\",\"text\":\"Journal\"}");
        // This habit row has no action of its own, so the tap opens its link in the main activity
        // and queues no mutation for h-4.
        assertTrue(open, open.contains("opens bridarex://habits/h-4?source=widget in .MainActivity"));
        assertFalse(pending("getPendingHabitMutations").contains("h-4"));
    }

    private String pending(String method) throws Exception {
        JSONObject reply = host.call("WidgetBridge", method, new JSONObject());
        // The whole reply is the failure message, so a refused call shows why.
        assertEquals(reply.toString(), true, reply.getBoolean("success"));
        return reply.getJSONObject("data").getString("json");
    }
}
