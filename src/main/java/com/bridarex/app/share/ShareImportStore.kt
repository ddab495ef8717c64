/*
 * Captures a link shared into the app through an ACTION_SEND intent and keeps it as JSON in
 * private SharedPreferences under three keys: the pending share, a copy marking it consumed, and
 * an owner claim. captureFromIntent writes the pending share. claimPending then binds that exact
 * JSON string to one owner and family. isClaimedPayload and acknowledge identify a share by the
 * id, sharedAt and url a caller passes. acknowledge copies the pending JSON to the consumed key,
 * which makes readJson hide it until a different share replaces it, and clear removes all three
 * keys.
 */
package com.bridarex.app.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.json.JSONException
import org.json.JSONObject
import java.time.Instant

object ShareImportStore {
    private const val PREFS_NAME = "bridarex_share_import"
    private const val KEY_PENDING_SHARE = "pending_share"
    private const val KEY_CONSUMED_SHARE = "consumed_share"
    private const val KEY_OWNER_CLAIM = "owner_claim"

    /**
     * Matches http or https followed by any run of non-whitespace, so trailing punctuation is
     * stripped later in extractFirstUrl.
     */
    private val URL_REGEX = Regex("""https?://\S+""", RegexOption.IGNORE_CASE)

    /**
     * json is filled only for "claimed"; every other status carries null.
     */
    data class ClaimResult(
        val status: String, // claimed, empty, blocked, invalid
        val json: String? = null,
    )

    @JvmStatic
    fun captureFromIntent(
        context: Context,
        intent: Intent?,
    ): Boolean {
        // The sending app is the activity's referrer; intent.package would only name the target.
        val share = pendingShareFromIntent(intent, (context as? Activity)?.referrer?.host) ?: return false
        // commit writes synchronously and reports success. It replaces any earlier pending share
        // but leaves the consumed and claim keys, so a new share differs from both by string and
        // becomes readable and claimable.
        return prefs(context).edit().putString(KEY_PENDING_SHARE, share.toJson()).commit()
    }

    /**
     * Serializes claims in this process, so two callers cannot both see no claim and each write
     * their own.
     */
    @JvmStatic
    @Synchronized
    @Throws(JSONException::class)
    fun claimPending(
        context: Context,
        ownerUserId: String?,
        familyId: String?,
    ): ClaimResult {
        // Null or whitespace-only ids become empty and yield "invalid".
        val ownerId = ownerUserId?.trim().orEmpty()
        val currentFamilyId = familyId?.trim().orEmpty()

        if (ownerId.isEmpty() || currentFamilyId.isEmpty()) {
            return ClaimResult(status = "invalid")
        }

        val prefs = prefs(context)
        // "empty" covers both no pending share and a pending share whose string equals the
        // consumed copy.
        val value = readJson(context) ?: return ClaimResult(status = "empty")
        val existingClaimJson = prefs.getString(KEY_OWNER_CLAIM, null)

        if (existingClaimJson != null) {
            // An unreadable stored claim is left in place, so every later claim returns "invalid"
            // until clear runs.
            val claim = parseOwnerClaim(existingClaimJson) ?: return ClaimResult(status = "invalid")
            // Exact string match means the same payload: the same owner and family may claim it
            // again, and anyone else is blocked.
            if (claim.pendingJson == value) {
                return if (claim.ownerUserId == ownerId && claim.familyId == currentFamilyId) {
                    ClaimResult(status = "claimed", json = value)
                } else {
                    ClaimResult(status = "blocked")
                }
            }
            // A different string for the same token is refused instead of rebound. For example,
            // two payloads with id "x" but different titles count as the same token.
            if (samePayloadToken(claim.pendingJson, value)) {
                return ClaimResult(status = "invalid")
            }
        }

        // Version 1 and trimmed, non-blank fields are what parseOwnerClaim requires to read this
        // back.
        val claim =
            JSONObject()
                .put("version", 1)
                .put("ownerUserId", ownerId)
                .put("familyId", currentFamilyId)
                .put("pendingJson", value)
                .toString()

        // If the write fails, no claim is stored and the caller gets "invalid".
        val persisted = prefs.edit().putString(KEY_OWNER_CLAIM, claim).commit()
        return if (persisted) {
            ClaimResult(status = "claimed", json = value)
        } else {
            ClaimResult(status = "invalid")
        }
    }

    @JvmStatic
    fun readJson(context: Context): String? {
        val prefs = prefs(context)
        val value = prefs.getString(KEY_PENDING_SHARE, null) ?: return null
        // Only an exact string match with the consumed copy hides the pending share.
        if (value == prefs.getString(KEY_CONSUMED_SHARE, null)) return null
        return value
    }

    @JvmStatic
    fun isClaimedPayload(
        context: Context,
        ownerUserId: String?,
        familyId: String?,
        id: String?,
        sharedAt: String?,
        url: String?,
    ): Boolean {
        val ownerId = ownerUserId?.trim().orEmpty()
        val currentFamilyId = familyId?.trim().orEmpty()
        if (ownerId.isEmpty() || currentFamilyId.isEmpty()) return false

        val prefs = prefs(context)
        val currentJson = prefs.getString(KEY_PENDING_SHARE, null) ?: return false
        val claimJson = prefs.getString(KEY_OWNER_CLAIM, null) ?: return false
        val claim = parseOwnerClaim(claimJson) ?: return false
        if (claim.ownerUserId != ownerId || claim.familyId != currentFamilyId) return false
        // The claim must cover the current pending string exactly, so a newer share never inherits
        // an older claim.
        if (claim.pendingJson != currentJson) return false

        return matches(currentJson, id, sharedAt, url)
    }

    @JvmStatic
    fun acknowledge(
        context: Context,
        id: String?,
        sharedAt: String?,
        url: String?,
    ): Boolean {
        val prefs = prefs(context)
        val consumedJson = prefs.getString(KEY_CONSUMED_SHARE, null)
        // A repeat acknowledgement of an already consumed share succeeds without writing.
        if (consumedJson != null && matches(consumedJson, id, sharedAt, url)) {
            return true
        }

        val currentJson = prefs.getString(KEY_PENDING_SHARE, null) ?: return false
        // When the pending share is a different one, nothing is written and true is returned.
        if (!matches(currentJson, id, sharedAt, url)) return true

        // Storing the exact pending string lets readJson's string comparison hide it afterwards.
        return prefs.edit().putString(KEY_CONSUMED_SHARE, currentJson).commit()
    }

    @JvmStatic
    fun clear(context: Context) {
        // apply writes asynchronously, unlike the commit calls elsewhere, and reports no result.
        prefs(context).edit()
            .remove(KEY_PENDING_SHARE)
            .remove(KEY_CONSUMED_SHARE)
            .remove(KEY_OWNER_CLAIM)
            .apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A non-blank id decides alone, for example id "a1" against stored "a1" is true. Without an
     * id, a null url skips the url check, but a given url needs a stored, non-null, equal url.
     */
    private fun matches(json: String, id: String?, sharedAt: String?, url: String?): Boolean =
        try {
            val obj = JSONObject(json)
            when {
                !id.isNullOrBlank() -> obj.optString("id", "") == id
                // Without an id, sharedAt must match; the url is only compared when one is given.
                !sharedAt.isNullOrBlank() && obj.optString("sharedAt", "") == sharedAt ->
                    url == null || (!obj.isNull("url") && obj.optString("url", "") == url)
                else -> false
            }
        } catch (e: Exception) {
            false
        }

    /**
     * Ids are compared only when both are non-blank. If either side lacks one, for example
     * {"id":"x","sharedAt":"T"} against {"sharedAt":"T"}, sharedAt and url decide, and a missing
     * url equals a JSON null url.
     */
    private fun samePayloadToken(firstJson: String, secondJson: String): Boolean =
        try {
            val first = JSONObject(firstJson)
            val second = JSONObject(secondJson)
            val firstId = first.optString("id", "")
            val secondId = second.optString("id", "")
            if (firstId.isNotBlank() && secondId.isNotBlank()) {
                firstId == secondId
            } else {
                first.optString("sharedAt", "") == second.optString("sharedAt", "") &&
                    nullableJsonString(first, "url") == nullableJsonString(second, "url")
            }
        } catch (e: Exception) {
            false
        }

    /**
     * isNull is true for both an absent key and JSON null, so both map to null.
     */
    private fun nullableJsonString(obj: JSONObject, key: String): String? =
        if (obj.isNull(key)) null else obj.optString(key, "")

    private fun parseOwnerClaim(json: String): OwnerClaim? =
        try {
            val obj = JSONObject(json)
            // Requiring already trimmed ids lets claimPending compare them directly with its
            // trimmed inputs.
            if (obj.optInt("version", 0) != 1) {
                null
            } else {
                val ownerUserId = obj.optString("ownerUserId", "")
                val familyId = obj.optString("familyId", "")
                val pendingJson = obj.optString("pendingJson", "")
                if (
                    ownerUserId.isBlank() ||
                        familyId.isBlank() ||
                        pendingJson.isBlank() ||
                        ownerUserId != ownerUserId.trim() ||
                        familyId != familyId.trim()
                ) {
                    null
                } else {
                    // Rejects claims whose stored payload is not valid JSON.
                    JSONObject(pendingJson)
                    OwnerClaim(ownerUserId, familyId, pendingJson)
                }
            }
        } catch (e: Exception) {
            null
        }

    private fun pendingShareFromIntent(intent: Intent?, sourceApp: String?): PendingShareImport? {
        // Only ACTION_SEND is handled. Any other action, or a send with no URL found, stores
        // nothing.
        if (intent == null || intent.action != Intent.ACTION_SEND) return null
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
        val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)?.trim().orEmpty()
        val clipText = clipDataText(intent)
        // Search order is the text extra, then clip data text, then the intent's data string taken
        // whole.
        val rawUrl =
            extractFirstUrl(text)
                ?: extractFirstUrl(clipText)
                ?: intent.dataString?.trim()?.takeIf { it.isNotEmpty() }
                ?: return null
        return PendingShareImport(
            url = rawUrl,
            title = subject.takeIf { it.isNotEmpty() },
            text = text.ifEmpty { clipText.trim() }.takeIf { it.isNotEmpty() },
            sharedAt = Instant.now().toString(),
            sourceApp = sourceApp,
        )
    }

    /**
     * Each clip item contributes its text, or else its URI string. Items are joined by newlines
     * and empty ones are skipped.
     */
    private fun clipDataText(intent: Intent): String {
        val clipData = intent.clipData ?: return ""
        return buildString {
            for (index in 0 until clipData.itemCount) {
                val item = clipData.getItemAt(index)
                val text = item.text?.toString()?.trim().orEmpty()
                val content = if (text.isNotEmpty()) text else item.uri?.toString()?.trim().orEmpty()
                if (content.isNotEmpty()) {
                    if (isNotEmpty()) append('\n')
                    append(content)
                }
            }
        }
    }

    private fun extractFirstUrl(input: String): String? =
        URL_REGEX
            .find(input)
            ?.value
            ?.trimEnd(')', ']', '}', ',', ';')

    /**
     * Parsed form of the stored claim record, checked by parseOwnerClaim.
     */
    data class OwnerClaim(
        val ownerUserId: String,
        val familyId: String,
        val pendingJson: String,
    )
}
