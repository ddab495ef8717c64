/*
 * Drives the app's messaging under Robolectric. For a push, the step's data map becomes a
 * RemoteMessage handed straight to a freshly created BridaRexMessagingService. For a reply, the
 * code finds an active notification by title, fills its reply action's RemoteInputs with the typed
 * text and fires the action's PendingIntent. After either, the host's queued work is drained and
 * the notifications still on show are printed through the shadowed NotificationManager. The static
 * counter is shared by every delivery, so each message gets its own id.
 */
package com.bridarex.app.host;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import com.bridarex.app.messaging.BridaRexMessagingService;
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** The host's part in messaging: FCM delivers a data message; the user answers a notification inline. */
public final class MessagingHost {
    /**
     * Pre-incremented per delivery, so the first message id is "0:1", the next "0:2", across all
     * steps run in this JVM.
     */
    private static int messages = 0;

    private MessagingHost() {}

    /** FCM delivers a data message {"data":{...}} to the app's messaging service. */
    public static void fcmMessage(Host host, JSONObject step) throws Exception {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
            .setMessageId("0:" + (++messages));
        JSONObject data = step.getJSONObject("data");
        for (String key : data.keySet()) {
            // Every value goes in through getString, since an FCM data payload is a map of
            // strings.
            builder.addData(key, data.getString(key));
        }
        RemoteMessage message = builder.build();
        System.out.println("host FCM delivers " + data);
        // Cleared first, so the identity check after delivery can only match a message held during
        // this delivery, not one left over from an earlier step.
        PushNotificationsPlugin.lastMessage = null;
        // A new service instance is built and created per message, so nothing held in the service
        // object carries over between deliveries.
        Robolectric.buildService(BridaRexMessagingService.class).create().get().onMessageReceived(message);
        host.drain();
        if (PushNotificationsPlugin.lastMessage == message) {
            // sendRemoteMessage keeps it for the plugin when no bridge has the plugin loaded.
            System.out.println("push plugin got message " + message.getMessageId() + " (held: no PushNotifications plugin in the bridge)");
        }
        printNotifications(host);
    }

    /** The user types {"text"} into the Reply field of the notification titled {"title"} and sends it. */
    public static void notificationReply(Host host, JSONObject step) throws Exception {
        Context app = host.activity.getApplicationContext();
        StatusBarNotification shown = null;
        // The loop keeps overwriting, so with two notifications of the same title the last one
        // listed is the one replied to.
        for (StatusBarNotification sbn : manager(host).getActiveNotifications()) {
            if (step.getString("title").equals(sbn.getNotification().extras.getString(Notification.EXTRA_TITLE))) {
                shown = sbn;
            }
        }
        Notification.Action reply = null;
        // Null actions count as none; the last action carrying RemoteInputs is taken as the reply
        // action.
        for (Notification.Action action : shown == null || shown.getNotification().actions == null
                ? new Notification.Action[0] : shown.getNotification().actions) {
            if (action.getRemoteInputs() != null) {
                reply = action;
            }
        }
        if (reply == null) {
            System.out.println("host no notification titled " + step.getString("title") + " with a reply field");
            return;
        }
        int before = host.standIn.replies.size();
        System.out.println("host user replies " + JSONObject.quote(step.getString("text")) + " to notification #" + shown.getId());
        Bundle typed = new Bundle();
        for (RemoteInput input : reply.getRemoteInputs()) {
            // The same text goes under every result key, in case the action has more than one
            // input.
            typed.putCharSequence(input.getResultKey(), step.getString("text"));
        }
        Intent results = new Intent();
        // Puts the bundle into the intent's clip data, where RemoteInput.getResultsFromIntent on
        // the receiving side finds it.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), results, typed);
        reply.actionIntent.send(app, 0, results);
        host.drain();
        // The receiver finishes off the main thread (goAsync): wait until the notification is no longer "sending".
        long deadline = System.currentTimeMillis() + 30_000;
        // Stops when the ongoing flag clears, the notification is gone, or 30 s pass; a timeout
        // raises nothing and just prints what there is.
        while (System.currentTimeMillis() < deadline && isOngoing(host, shown.getId())) {
            Thread.sleep(20);
            host.drain();
        }
        for (Map<String, String> got : new ArrayList<>(host.standIn.replies).subList(before, host.standIn.replies.size())) {
            System.out.println("stand-in recorded reply " + new JSONObject(got));
        }
        printNotifications(host);
    }

    /** The stand-in token endpoint learns a refresh token {"token"} of user {"userId"}. */
    static void standInToken(Host host, JSONObject step) throws Exception {
        host.standIn.addRefreshToken(step.getString("token"), step.getString("userId"));
    }

    /**
     * False when no active notification has the id, so a removed notification also ends the wait.
     */
    private static boolean isOngoing(Host host, int id) {
        for (StatusBarNotification sbn : manager(host).getActiveNotifications()) {
            if (sbn.getId() == id) {
                return (sbn.getNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0;
            }
        }
        return false;
    }

    private static NotificationManager manager(Host host) {
        return host.activity.getApplicationContext().getSystemService(NotificationManager.class);
    }

    /** Prints the notifications on show (ShadowNotificationManager). */
    static void printNotifications(Host host) {
        StatusBarNotification[] all = manager(host).getActiveNotifications();
        if (all.length == 0) {
            System.out.println("notifications none");
        }
        for (StatusBarNotification sbn : all) {
            Notification n = sbn.getNotification();
            List<String> actions = new ArrayList<>();
            for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) {
                // Only the first RemoteInput's label is shown, e.g. "Reply(input Message)".
                actions.add(action.title + (action.getRemoteInputs() == null ? "" : "(input " + action.getRemoteInputs()[0].getLabel() + ")"));
            }
            NotificationManager manager = manager(host);
            // The channel's name is added in parentheses only when a channel with that id is
            // registered.
            System.out.println("notification #" + sbn.getId() + " channel=" + n.getChannelId()
                + (manager.getNotificationChannel(n.getChannelId()) == null ? "" : "(" + manager.getNotificationChannel(n.getChannelId()).getName() + ")")
                + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + (n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT) == null ? "" : " sub=" + n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
                + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " ongoing" : "")
                + " actions=" + actions);
        }
    }
}
