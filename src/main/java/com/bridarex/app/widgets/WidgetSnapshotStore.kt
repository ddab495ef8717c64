/*
 * Persists widget state in one private SharedPreferences file: the latest snapshot JSON, a product
 * locale, three queues (task completions, habit mutations, shopping toggles) and a set of refresh
 * credentials. Every snapshot write goes through writeSnapshot, which overlays the queued habit
 * mutations that match the snapshot's user, family and day. This keeps taps visible until their
 * queue entries are acknowledged and cleared. The optimistic methods read the snapshot, edit it
 * and write it back through that same path. Several read-modify-write sequences lock on the object
 * itself so that concurrent edits to a stored list are not lost.
 */
package com.bridarex.app.widgets

import android.content.Context
import com.bridarex.app.normalizeBridaRexLocale
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object WidgetSnapshotStore {
    private const val prefsName = "bridarex_widget_prefs"
    private const val snapshotKey = "snapshot_json"
    private const val pendingKey = "pending_completions"
    private const val pendingHabitsKey = "pending_habit_mutations"
    private const val pendingShoppingKey = "pending_shopping_toggles"
    private const val refreshTokenKey = "refresh_token"
    private const val refreshApiKeyKey = "refresh_api_key"
    private const val refreshBaseUrlKey = "refresh_base_url"
    private const val refreshUserIdKey = "refresh_user_id"
    private const val refreshLocaleKey = "refresh_locale"
    /**
     * Kept apart from the refresh credentials' locale; readSnapshot lets this value override
     * whatever locale the stored snapshot carries.
     */
    private const val productLocaleKey = "product_locale"

    /**
     * Only locale may be null; readRefreshCredentials returns null unless all four other values
     * are stored.
     */
    data class RefreshCredentials(
        val refreshToken: String,
        val apiKey: String,
        val baseUrl: String,
        val userId: String,
        val locale: String?
    )

    private fun prefs(context: Context) =
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * Runs every incoming snapshot through the pending habit queue before storing it, so a fresh
     * snapshot still shows habit taps that are not yet acknowledged.
     */
    fun writeSnapshot(context: Context, json: String) {
        synchronized(this) {
            val snapshot = WidgetSnapshot.fromJson(json)
            val pending = readPendingHabits(context)
            val resolvedSnapshot = applyPendingHabitMutations(snapshot, pending)
            // The original string is kept when no mutation applied, which avoids a reserialization
            // round trip that could reorder or drop fields.
            val payload = if (resolvedSnapshot != snapshot) {
                WidgetSnapshotJson.serialize(resolvedSnapshot)
            } else {
                json
            }

            prefs(context).edit().putString(snapshotKey, payload).apply()
            // A snapshot without a locale leaves the stored product locale unchanged.
            resolvedSnapshot.locale?.let { writeProductLocale(context, it) }
        }
    }

    fun clearSnapshot(context: Context) {
        prefs(context).edit().remove(snapshotKey).apply()
    }

    /**
     * An empty string, not null, means no snapshot is stored.
     */
    fun readSnapshotJson(context: Context): String =
        prefs(context).getString(snapshotKey, null) ?: ""

    fun readSnapshot(context: Context): WidgetSnapshot =
        WidgetSnapshot.fromJson(prefs(context).getString(snapshotKey, null)).let { snapshot ->
            val storedLocale = readProductLocale(context)
            // The stored product locale wins even when the snapshot JSON names another one.
            if (storedLocale != null) snapshot.copy(locale = storedLocale) else snapshot
        }

    /**
     * If the locale does not normalize, nothing is written and null is returned, so any earlier
     * stored value survives.
     */
    fun writeProductLocale(context: Context, locale: String?): String? {
        val normalized = normalizeBridaRexLocale(locale) ?: return null
        prefs(context).edit().putString(productLocaleKey, normalized).apply()
        return normalized
    }

    fun readProductLocale(context: Context): String? =
        normalizeBridaRexLocale(prefs(context).getString(productLocaleKey, null))

    /**
     * Returns the same instance when nothing applies, which writeSnapshot's inequality check
     * depends on.
     */
    private fun applyPendingHabitMutations(
        snapshot: WidgetSnapshot,
        pending: List<PendingHabitMutation>
    ): WidgetSnapshot {
        if (!snapshot.hasPayload || pending.isEmpty()) return snapshot

        // Mutations queued for another user, family or day are ignored rather than deleted. So are
        // entries whose id does not match their own fields, so a stale queue cannot alter the
        // wrong day.
        val scoped = pending.filter {
            it.userId == snapshot.userId &&
                it.familyId == snapshot.familyId &&
                it.dateKey == snapshot.dateKey &&
                it.id == habitMutationId(it.userId, it.familyId, it.habitId, it.dateKey)
        }
        // associateBy keeps the last entry per habitId; enqueueHabitMutation appends replacements
        // at the end, so the newest mutation wins.
        val byHabit = scoped.associateBy { it.habitId }
        if (byHabit.isEmpty()) return snapshot

        val habits = snapshot.habits.map { habit ->
            val mutation = byHabit[habit.habitId]?.takeIf { habit.dateKey == snapshot.dateKey }
                ?: return@map habit
            // A delete resets the habit to empty, not done, and at risk, whatever its previous
            // state.
            if (mutation.operation == "delete") {
                return@map habit.copy(
                    ratio = 0.0f,
                    done = false,
                    atRisk = true,
                    progress = 0.0
                )
            }
            val target = mutation.target
            val progress = mutation.progress
            // Only "set" with status "partial" or "done" changes the habit; any other combination
            // leaves it as the snapshot had it.
            if (mutation.operation != "set" || mutation.status !in setOf("partial", "done")) {
                return@map habit
            }
            if (target == null || !target.isFinite() || target <= 0.0 || progress == null || !progress.isFinite()) {
                return@map habit
            }
            // Progress is clamped into 0..target; for example, progress 10 with target 8 gives 8,
            // ratio 1.0 and done.
            val currentProgress = progress.coerceIn(0.0, target)
            // Status "done" forces done even below target; for example, progress 3 of 4 with
            // "partial" gives ratio 0.75 and not done.
            val done = mutation.status == "done" || currentProgress >= target
            // Once an increment habit is done, its interaction becomes "open", so
            // applyHabitInteraction's increment branch no longer matches it.
            habit.copy(
                ratio = (currentProgress / target).coerceIn(0.0, 1.0).toFloat(),
                done = done,
                atRisk = if (done) false else habit.atRisk,
                interaction = if (done && habit.interaction == "increment") "open" else habit.interaction,
                progress = currentProgress,
                target = target
            )
        }

        return snapshot.copy(habits = habits)
    }

    fun readPending(context: Context): MutableList<PendingCompletion> =
        PendingCompletion.listFromJson(prefs(context).getString(pendingKey, null)).toMutableList()

    fun readPendingJson(context: Context): String =
        prefs(context).getString(pendingKey, null) ?: "[]"

    fun writePending(context: Context, items: List<PendingCompletion>) {
        prefs(context).edit().putString(pendingKey, PendingCompletion.listToJson(items)).apply()
    }

    /**
     * At most one queued completion per instanceId: a repeat replaces the older one and moves to
     * the end.
     */
    fun enqueueCompletion(context: Context, completion: PendingCompletion) {
        synchronized(this) {
            val list = readPending(context)
            list.removeAll { it.instanceId == completion.instanceId }
            list.add(completion)
            writePending(context, list)
        }
    }

    fun clearPending(context: Context, instanceIds: List<String>) {
        synchronized(this) {
            if (instanceIds.isEmpty()) return
            val list = readPending(context)
            list.removeAll { it.instanceId in instanceIds }
            writePending(context, list)
        }
    }

    fun readPendingHabits(context: Context): MutableList<PendingHabitMutation> =
        PendingHabitMutation.listFromJson(prefs(context).getString(pendingHabitsKey, null)).toMutableList()

    fun readPendingHabitsJson(context: Context): String =
        prefs(context).getString(pendingHabitsKey, null) ?: "[]"

    fun writePendingHabits(context: Context, items: List<PendingHabitMutation>) {
        prefs(context).edit().putString(pendingHabitsKey, PendingHabitMutation.listToJson(items)).apply()
    }

    /**
     * Same replace-and-append rule as enqueueCompletion, keyed on the mutation id, so each habit
     * and day keeps one entry.
     */
    fun enqueueHabitMutation(context: Context, mutation: PendingHabitMutation) {
        val list = readPendingHabits(context)
        list.removeAll { it.id == mutation.id }
        list.add(mutation)
        writePendingHabits(context, list)
    }

    /**
     * Keys are mutation ids, values the queuedAt that was acknowledged.
     */
    fun clearPendingHabits(context: Context, acknowledgements: Map<String, String?>) {
        synchronized(this) {
            if (acknowledgements.isEmpty()) return
            val kept = readPendingHabits(context).filterNot {
                // An entry is dropped only when its queuedAt equals the acknowledged value. A
                // mutation re-queued after that acknowledgement carries a newer timestamp and
                // stays queued.
                acknowledgements[it.id] == it.queuedAt
            }
            writePendingHabits(context, kept)
        }
    }

    fun readPendingShopping(context: Context): MutableList<PendingShoppingToggle> =
        PendingShoppingToggle.listFromJson(prefs(context).getString(pendingShoppingKey, null)).toMutableList()

    fun readPendingShoppingJson(context: Context): String =
        prefs(context).getString(pendingShoppingKey, null) ?: "[]"

    fun writePendingShopping(context: Context, items: List<PendingShoppingToggle>) {
        prefs(context).edit().putString(pendingShoppingKey, PendingShoppingToggle.listToJson(items)).apply()
    }

    fun enqueueShoppingToggle(context: Context, toggle: PendingShoppingToggle) {
        val list = readPendingShopping(context)
        list.removeAll { it.id == toggle.id }
        list.add(toggle)
        writePendingShopping(context, list)
    }

    fun clearPendingShopping(context: Context, itemIds: List<String>) {
        if (itemIds.isEmpty()) return
        val list = readPendingShopping(context)
        list.removeAll { it.id in itemIds }
        writePendingShopping(context, list)
    }

    /**
     * A null locale is passed to putString, which for SharedPreferences removes that key.
     */
    fun saveRefreshCredentials(context: Context, creds: RefreshCredentials) {
        prefs(context).edit()
            .putString(refreshTokenKey, creds.refreshToken)
            .putString(refreshApiKeyKey, creds.apiKey)
            .putString(refreshBaseUrlKey, creds.baseUrl)
            .putString(refreshUserIdKey, creds.userId)
            .putString(refreshLocaleKey, creds.locale)
            .apply()
    }

    /**
     * Does nothing when the locale does not normalize or no complete credentials are stored.
     */
    fun updateRefreshCredentialsLocale(context: Context, locale: String?) {
        val normalized = normalizeBridaRexLocale(locale) ?: return
        val current = readRefreshCredentials(context) ?: return
        saveRefreshCredentials(context, current.copy(locale = normalized))
    }

    fun readRefreshCredentials(context: Context): RefreshCredentials? {
        val prefs = prefs(context)
        val token = prefs.getString(refreshTokenKey, null) ?: return null
        val apiKey = prefs.getString(refreshApiKeyKey, null) ?: return null
        val baseUrl = prefs.getString(refreshBaseUrlKey, null) ?: return null
        val userId = prefs.getString(refreshUserIdKey, null) ?: return null
        return RefreshCredentials(
            token,
            apiKey,
            baseUrl,
            userId,
            prefs.getString(refreshLocaleKey, null)
        )
    }

    fun clearRefreshCredentials(context: Context) {
        prefs(context).edit()
            .remove(refreshTokenKey)
            .remove(refreshApiKeyKey)
            .remove(refreshBaseUrlKey)
            .remove(refreshUserIdKey)
            .remove(refreshLocaleKey)
            .apply()
    }

    /**
     * Removes the instance from both task lists and moves one count from open to done. An open
     * count of 0 stays 0 while done still rises by 1.
     */
    fun optimisticallyMarkDone(context: Context, instanceId: String) {
        synchronized(this) {
            val snapshot = readSnapshot(context)
            val next = snapshot.nextTasks.filterNot { it.instanceId == instanceId }
            val overdue = snapshot.overdueTasks.filterNot { it.instanceId == instanceId }
            // An instance in neither list (already marked, or gone from the snapshot) changes no
            // count.
            if (next.size == snapshot.nextTasks.size && overdue.size == snapshot.overdueTasks.size) {
                return
            }
            // Writing through writeSnapshot reapplies pending habit mutations; the nested
            // synchronized on the same object is reentrant.
            writeSnapshot(
                context,
                WidgetSnapshotJson.serialize(
                    snapshot.copy(
                        nextTasks = next,
                        overdueTasks = overdue,
                        todayOpenCount = (snapshot.todayOpenCount - 1).coerceAtLeast(0),
                        todayDoneCount = snapshot.todayDoneCount + 1
                    )
                )
            )
        }
    }

    /**
     * Drops the item with that id and lowers the open shopping count, floored at zero.
     */
    fun optimisticallyMarkShoppingDone(context: Context, itemId: String) {
        val snapshot = readSnapshot(context)
        val next = snapshot.shoppingItems.filterNot { it.id == itemId }
        writeSnapshot(
            context,
            WidgetSnapshotJson.serialize(
                snapshot.copy(
                    shoppingItems = next,
                    shoppingOpenCount = (snapshot.shoppingOpenCount - 1).coerceAtLeast(0)
                )
            )
        )
    }

    /**
     * Queues a habit mutation for the tapped habit and stores the snapshot again,
     * so the pending mutation is applied to it.
     */
    fun applyHabitInteraction(
        context: Context,
        habitId: String,
        dateKey: String,
        expectedUserId: String,
        expectedFamilyId: String
    ): Boolean = synchronized(this) {
        // The tap is rejected when the stored snapshot belongs to another user, family or day than
        // the caller expects.
        val snapshot = readSnapshot(context)
        if (!snapshot.hasPayload ||
            snapshot.userId != expectedUserId ||
            snapshot.familyId != expectedFamilyId ||
            snapshot.dateKey != dateKey
        ) {
            return false
        }
        val habit = snapshot.habits.firstOrNull {
            it.habitId == habitId && it.dateKey == dateKey
        } ?: return false
        // Without a non-blank entry revision no mutation is queued, since every mutation must
        // record the revision it was based on.
        val baseRevision = habit.entryRevision?.takeIf { it.isNotBlank() } ?: return false

        val mutationId = habitMutationId(snapshot.userId, snapshot.familyId, habitId, dateKey)
        val existing = readPendingHabits(context).firstOrNull { it.id == mutationId }
        // Repeated taps keep the base revision of the first queued mutation, so a chain of taps is
        // tied to the revision the entry had before any of them.
        val mutationBaseRevision = existing?.baseEntryRevision ?: baseRevision

        // A done toggle queues a delete, an undone toggle queues a set to full target, and an
        // undone increment adds one step. Anything else, including a done increment, returns false
        // without queuing.
        val mutation = when {
            habit.interaction == "toggle" && habit.done -> PendingHabitMutation(
                id = mutationId,
                userId = snapshot.userId,
                familyId = snapshot.familyId,
                habitId = habitId,
                dateKey = dateKey,
                operation = "delete",
                status = null,
                progress = null,
                target = null,
                baseEntryRevision = mutationBaseRevision,
                queuedAt = nowIso()
            )
            habit.interaction == "toggle" -> PendingHabitMutation(
                id = mutationId,
                userId = snapshot.userId,
                familyId = snapshot.familyId,
                habitId = habitId,
                dateKey = dateKey,
                operation = "set",
                status = "done",
                progress = habit.target,
                target = habit.target,
                baseEntryRevision = mutationBaseRevision,
                queuedAt = nowIso()
            )
            habit.interaction == "increment" && !habit.done -> {
                // For example, progress 2, step 1 and target 3 give 3 and status "done"; progress
                // 1 gives 2 and "partial".
                val next = (habit.progress + habit.step).coerceIn(0.0, habit.target)
                val status = if (next >= habit.target) "done" else "partial"
                PendingHabitMutation(
                    id = mutationId,
                    userId = snapshot.userId,
                    familyId = snapshot.familyId,
                    habitId = habitId,
                    dateKey = dateKey,
                    operation = "set",
                    status = status,
                    progress = next,
                    target = habit.target,
                    baseEntryRevision = mutationBaseRevision,
                    queuedAt = nowIso()
                )
            }
            else -> return false
        }

        enqueueHabitMutation(context, mutation)
        // The snapshot is written unchanged; writeSnapshot applies the just-queued mutation, so
        // the stored view and the queue cannot disagree.
        writeSnapshot(context, WidgetSnapshotJson.serialize(snapshot))
        return true
    }

    /**
     * Deterministic per user, family, habit and day, so taps on one habit on one day replace each
     * other in the queue.
     */
    private fun habitMutationId(
        userId: String,
        familyId: String,
        habitId: String,
        dateKey: String
    ) = "$userId::$familyId::$habitId::$dateKey"

    /**
     * Produces a UTC timestamp with milliseconds and a literal Z, used as queuedAt when
     * acknowledgements are matched. The formatter is built on every call because SimpleDateFormat
     * is not safe to share between threads.
     */
    private fun nowIso(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
}
