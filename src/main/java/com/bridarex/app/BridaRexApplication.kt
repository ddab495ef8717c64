/*
 * Installs a process-wide handler for uncaught exceptions while the application context attaches,
 * so crashes on any thread are caught from the start. The handler writes a text report and stores
 * it through CrashStore. It then opens CrashReportActivity in a fresh task with the report
 * attached and kills the process.
 */
package com.bridarex.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Process

import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date

import kotlin.system.exitProcess

class BridaRexApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        installCrashHandler()
    }

    private fun installCrashHandler() { // Stores the crash report and shows it before the process is killed.
        val app = this
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                val stack = StringWriter().also {
                    error.printStackTrace(PrintWriter(it))
                }.toString()

                val report = buildString {
                    appendLine("BridaRex native crash")
                    appendLine("time: ${Date()}")
                    appendLine("thread: ${thread.name}")
                    appendLine("type: ${error.javaClass.name}")
                    appendLine("message: ${error.message ?: "(none)"}")
                    appendLine()
                    append(stack)
                }

                // Saved before the activity launch, so the report is kept even if the activity
                // never starts.
                CrashStore.save(app, report)

                startActivity(Intent(app, CrashReportActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra(CrashReportActivity.EXTRA_REPORT, report))
                Thread.sleep(500)
            } catch (ignored: Throwable) {
            }
            // Reached even when reporting throws, since the catch swallows everything; the process
            // always ends here with exit status 10.
            Process.killProcess(Process.myPid())
            exitProcess(10)
        }
    }
}
