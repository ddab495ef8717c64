/*
 * Shows a stored crash report with a button that copies it to the clipboard, and builds its whole
 * view tree in code. The report comes from the launching intent, otherwise from CrashStore,
 * otherwise from a localized placeholder. Its texts are loaded from a context switched to the
 * locale in the widget snapshot, while the views use the activity context.
 */
package com.bridarex.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.bridarex.app.widgets.WidgetSnapshotStore

class CrashReportActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts dp to whole pixels by truncating: density 2.625 and 20 dp give 52 px.
        fun dp(density: Float, value: Int) = (value * density).toInt()
        // Does nothing when the clipboard service is unavailable; the clip label also follows the
        // snapshot locale.
        fun copyToClipboard(activity: CrashReportActivity, ctx: Context, report: String?, view: View) {
            (activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
                ?.setPrimaryClip(ClipData.newPlainText(ctx.getString(R.string.crash_report_clip_label), report))
        }

        val appContext = withBridaRexLocale(WidgetSnapshotStore.readSnapshot(this).locale)
        // EXTRA_REPORT is the key BridaRexApplication uses when it launches this screen.
        val report = intent.getStringExtra(EXTRA_REPORT)
            ?: CrashStore.read(this)
            ?: appContext.getString(R.string.crash_report_missing)

        val density = resources.displayMetrics.density
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#F7F6F3"))
            setPadding(dp(density, 20), dp(density, 40), dp(density, 20), dp(density, 20)) }

        val titleView = TextView(this)
        titleView.text = appContext.getString(R.string.crash_report_title)
        titleView.setTextColor(Color.parseColor("#181B25"))
        titleView.textSize = 18f
        titleView.setTypeface(titleView.typeface, Typeface.BOLD)
        root.addView(titleView)

        val instructionsView = TextView(this); instructionsView.text = appContext.getString(R.string.crash_report_instructions)
        instructionsView.setTextColor(Color.parseColor("#5A5F6B"))
        instructionsView.textSize = 13f
        instructionsView.setPadding(0, dp(density, 8), 0, dp(density, 12))
        root.addView(instructionsView)

        val button = Button(this)
        button.text = appContext.getString(R.string.crash_report_copy)
        button.setOnClickListener {
            copyToClipboard(this, appContext, report, it)
        }; root.addView(button)

        // Zero height with weight 1 makes the scroll view take the height left below the title,
        // instructions and button.
        val scrollView = ScrollView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        scrollView.addView(TextView(this).apply {
            text = report
            setTextColor(Color.parseColor("#181B25"))
            // Selectable monospace text lets the user copy parts of the report by hand as well.
            textSize = 11f; typeface = Typeface.MONOSPACE; setTextIsSelectable(true)
            setPadding(0, dp(density, 12), 0, 0)
        })
        root.addView(scrollView)
        setContentView(root)
    }

    companion object {
        const val EXTRA_REPORT = "report"
    }
}
