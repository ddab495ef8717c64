/*
 * Exposes a Capacitor method that reports whether Firebase is usable: it initializes the default
 * app, resolves ready true only when an app then exists, and any thrown error gives false.
 */
package com.bridarex.app.messaging

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.firebase.FirebaseApp

@CapacitorPlugin(name = "FirebaseStatus")
class FirebaseStatusPlugin : Plugin() {
  @PluginMethod
  fun isReady(call: PluginCall) {
    var ready = false

    try {
      val appContext = context.applicationContext
      FirebaseApp.initializeApp(appContext)
      ready = FirebaseApp.getApps(appContext).isNotEmpty()
    } catch (e: Throwable) {
      ready = false
    }

    call.resolve(JSObject().put("ready", ready))
  }
}
