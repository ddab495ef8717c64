/*
 * Checks how WidgetSnapshotStore applies habit taps to a stored snapshot. writeSnapshot stores
 * five habits on 2030-05-06 for user "u" and family "f". Each applyHabitInteraction changes the
 * stored habit and queues a mutation, and readSnapshot and readPendingHabits show the outcome.
 * Taps that are refused return false and queue nothing, and a later snapshot of another day is not
 * changed by taps queued for the earlier day.
 */
package com.bridarex.app.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The habit-tap rules that CompleteHabitAction rests on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetSnapshotStoreTest {
    private static final WidgetSnapshotStore STORE = WidgetSnapshotStore.INSTANCE;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every habit has target 3 and step 1, so an increment habit starting at 1 reaches done after
     * two taps.
     */
    private static JSONObject habit(String id, String interaction, boolean done, double progress, String revision) throws Exception {
        return new JSONObject().put("habitId", id).put("dateKey", "2030-05-06").put("interaction", interaction)
            .put("done", done).put("progress", progress).put("target", 3).put("step", 1).put("entryRevision", revision);
    }

    /**
     * The index follows the order the habits were written in the snapshot.
     */
    private WidgetHabit stored(int index) {
        return STORE.readSnapshot(context).getHabits().get(index);
    }

    @Test
    public void habitTapsSetDeleteOrStepAndKeepTheFirstRevision() throws Exception {
        STORE.writeSnapshot(context, new JSONObject().put("userId", "u").put("familyId", "f").put("dateKey", "2030-05-06")
            .put("habits", new JSONArray()
                .put(habit("toggle", "toggle", false, 0, "r1"))
                .put(habit("undo", "toggle", true, 3, "r2").put("ratio", 1))
                .put(habit("count", "increment", false, 1, "r3"))
                .put(habit("norev", "toggle", false, 0, null))
                .put(habit("open", "open", false, 0, "r5"))).toString());

        assertTrue(STORE.applyHabitInteraction(context, "toggle", "2030-05-06", "u", "f"));
        assertTrue(stored(0).getDone());
        // Undoing a done habit clears done, sets the ratio to 0 and marks it at risk.
        assertTrue(STORE.applyHabitInteraction(context, "undo", "2030-05-06", "u", "f"));
        assertFalse(stored(1).getDone());
        assertEquals(0f, stored(1).getRatio(), 0f);
        assertTrue(stored(1).getAtRisk());
        // An increment steps the progress 1 → 2, which is still short of target 3; the next tap
        // gives 3, and the habit is done.
        assertTrue(STORE.applyHabitInteraction(context, "count", "2030-05-06", "u", "f"));
        assertEquals(2.0, stored(2).getProgress(), 0);
        assertFalse(stored(2).getDone());
        assertTrue(STORE.applyHabitInteraction(context, "count", "2030-05-06", "u", "f"));
        assertTrue(stored(2).getDone());

        // No revision, an interaction the widget does not complete, another user or day: nothing queued.
        assertFalse(STORE.applyHabitInteraction(context, "norev", "2030-05-06", "u", "f"));
        assertFalse(STORE.applyHabitInteraction(context, "open", "2030-05-06", "u", "f"));
        assertFalse(STORE.applyHabitInteraction(context, "toggle", "2030-05-06", "other", "f"));
        assertFalse(STORE.applyHabitInteraction(context, "toggle", "2030-05-07", "u", "f"));

        List<PendingHabitMutation> queued = STORE.readPendingHabits(context);
        // Four taps succeeded but only three entries are queued, because both taps on "count"
        // share one entry: it ends with status "done" and keeps r3, the revision of the first tap.
        assertEquals(3, queued.size());
        PendingHabitMutation count = queued.get(2);
        // The undo of a done habit is queued as a delete.
        assertEquals("delete", queued.get(1).getOperation());
        assertEquals("done", count.getStatus());
        assertEquals("r3", count.getBaseEntryRevision());

        // A new snapshot of another day is not changed by the queued taps.
        STORE.writeSnapshot(context, new JSONObject().put("userId", "u").put("familyId", "f").put("dateKey", "2030-05-07")
            .put("habits", new JSONArray().put(habit("toggle", "toggle", false, 0, "r1").put("dateKey", "2030-05-07"))).toString());
        // The tap queued for "toggle" on 2030-05-06 is not laid over the 2030-05-07 snapshot.
        assertFalse(stored(0).getDone());
    }
}
