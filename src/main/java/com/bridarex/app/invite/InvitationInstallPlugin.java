/*
 * Looks up an install invitation code once per install and caches the outcome in private
 * SharedPreferences, so later calls answer from storage. The first call connects to the Play
 * install referrer service, takes the bridarex_invite query parameter from the referrer, checks it
 * against a fixed alphabet, and stores a checked flag with the code before it resolves. The shared
 * AtomicBoolean lets only the first of success, failure, disconnect or the 8 second timeout settle
 * the call. acknowledgeInvitation clears the stored code but keeps the flag, so later calls
 * resolve an empty code.
 */
package com.bridarex.app.invite;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "InvitationInstall")
public class InvitationInstallPlugin extends Plugin {
    /**
     * CHECKED marks a lookup that ended for good, and later calls then skip the referrer service.
     */
    private static final String PREFS = "bridarex_invitation_install";
    private static final String CHECKED = "checked";
    private static final String CODE = "code";

    @PluginMethod
    public void getInvitation(PluginCall call) {
        SharedPreferences prefs = storage();
        // The cached path answers without contacting the service, and gives "" once the code has
        // been removed.
        if (prefs.getBoolean(CHECKED, false)) {
            call.resolve(new JSObject().put(CODE, prefs.getString(CODE, "")));
            return;
        }

        Context ctx = getContext();
        if (ctx == null) throw new IllegalArgumentException("Please provide a valid Context.");

        InstallReferrerClient client = InstallReferrerClient.newBuilder(ctx).build();
        // Every settling path uses compareAndSet on this flag, so the call is resolved or rejected
        // at most once.
        AtomicBoolean finished = new AtomicBoolean(false);
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable timeout = () -> rejectOnTimeout(finished, client, call);
        // The timeout runs on the main looper and rejects without setting CHECKED, so the next
        // call tries the service again.
        handler.postDelayed(timeout, 8_000L);

        try {
            client.startConnection(new InstallReferrerStateListener() {
                @Override public void onInstallReferrerSetupFinished(int responseCode) {
                    if (finished.get()) return;
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        // The referrer is read and the result committed on a new thread, not on
                        // the listener's thread.
                        new Thread(() -> {
                            try {
                                // The referrer string becomes the query of a placeholder URL so
                                // Uri can parse it. For example, "bridarex_invite=ABC234&x=1"
                                // yields ABC234.
                                Uri link = Uri.parse("https://www.sampleapp.example/?" + client.getInstallReferrer().getInstallReferrer());
                                String code = link.getQueryParameter("bridarex_invite");
                                if (code == null || !code.matches("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{6,8}")) code = "";
                                // If the timeout has already fired, the code is neither persisted
                                // nor reported.
                                if (finished.compareAndSet(false, true)) {
                                    if (!prefs.edit().putBoolean(CHECKED, true).putString(CODE, code).commit()) call.reject("Could not persist install invitation");
                                    else call.resolve(new JSObject().put(CODE, code));
                                }
                            } catch (Exception e) {
                                if (finished.compareAndSet(false, true)) call.reject("Could not read install invitation");
                            } finally {
                                // This runs on every outcome of the thread, so the pending timeout
                                // is cancelled and the connection closed whether the read worked
                                // or not.
                                handler.removeCallbacks(timeout);
                                client.endConnection();
                            }
                        }, "SampleAppInstallInvitation").start();
                        return;
                    }
                    if (finished.compareAndSet(false, true)) {
                        handler.removeCallbacks(timeout);
                        client.endConnection();
                        // FEATURE_NOT_SUPPORTED is stored as checked and resolves an object with
                        // no code key. Other response codes reject without storing, so a later
                        // call retries.
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED) {
                            prefs.edit().putBoolean(CHECKED, true).commit();
                            call.resolve(new JSObject());
                        } else call.reject("Install referrer temporarily unavailable");
                    }
                }

                @Override public void onInstallReferrerServiceDisconnected() {
                    if (finished.compareAndSet(false, true)) {
                        handler.removeCallbacks(timeout);
                        client.endConnection();
                        call.reject("Install referrer disconnected");
                    }
                }
            });
        } catch (Exception e) {
            if (finished.compareAndSet(false, true)) {
                handler.removeCallbacks(timeout);
                client.endConnection();
                call.reject("Install referrer unavailable");
            }
        }
    }

    @PluginMethod
    public void acknowledgeInvitation(PluginCall call) {
        // Only the code is removed. CHECKED stays true, so getInvitation afterwards resolves ""
        // without contacting the service.
        if (!storage().edit().remove(CODE).commit()) call.reject("Could not acknowledge install invitation");
        else call.resolve();
    }

    private SharedPreferences storage() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }


    /**
     * The timeout is itself the posted callback, so it only closes the connection and rejects.
     */
    private static void rejectOnTimeout(AtomicBoolean finished, InstallReferrerClient client, PluginCall call) {
        if (finished.compareAndSet(false, true)) {
            client.endConnection();
            call.reject("Install referrer temporarily unavailable");
        }
    }

}
