/*
 * Tests the notification reply path. MessagingHost delivers a data message, the app shows a
 * notification with a reply action, and a typed reply is sent using the refresh credentials stored
 * by WidgetBridge.setRefreshCredentials. host.standIn accepts only tokens registered with
 * addRefreshToken and records the replies that reach it. start stores the credentials before any
 * message arrives, and notifications lists what the NotificationManager currently shows.
 */
package com.bridarex.app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import com.bridarex.app.R;
import com.bridarex.app.host.Host;
import com.bridarex.app.host.MessagingHost;
import com.google.firebase.FirebaseApp;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * The payload uses the lenient syntax org.json accepts, with unquoted keys and single quotes;
     * canReply is the string true and threadId names the thread that receives the reply.
     */
    private static final String MESSAGE = "{data:{canReply:'true',threadId:'t-1',title:'Anna',body:'Kommst du?'}}";

    @Test
    public void aReplyTypedIntoTheNotificationReachesTheServerAndClearsIt() throws Exception {
        Host host = start("rt-1");
        // Registers rt-1 for user-1 so the reply is accepted.
        host.standIn.addRefreshToken("rt-1", "user-1");
        MessagingHost.fcmMessage(host, new JSONObject(MESSAGE));
        Notification shown = notifications(host)[0];
        assertEquals(BridaRexMessagingService.CHANNEL_ID, shown.getChannelId());
        // The first action carries RemoteInputs, which is what allows text to be typed into the
        // notification.
        assertNotNull(shown.actions[0].getRemoteInputs());

        MessagingHost.notificationReply(host, new JSONObject("{title:'Anna',text:' Ja, gleich '}"));
        assertEquals(1, host.standIn.replies.size());
        assertEquals("t-1", host.standIn.replies.get(0).get("threadId"));
        // The text is trimmed before sending; after a successful send the notification is removed.
        assertEquals("Ja, gleich", host.standIn.replies.get(0).get("text"));
        assertEquals(0, notifications(host).length);
    }

    @Test
    public void aBlankReplyIsNotSentAndARefusedTokenShowsTheErrorLine() throws Exception {
        // rt-unknown is never registered, so any send with it is refused.
        Host host = start("rt-unknown");
        MessagingHost.fcmMessage(host, new JSONObject(MESSAGE));
        // A reply of only spaces is dropped: nothing is sent and the notification still shows the
        // original body.
        MessagingHost.notificationReply(host, new JSONObject("{title:'Anna',text:'   '}"));
        assertEquals("Kommst du?", notifications(host)[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        MessagingHost.notificationReply(host, new JSONObject("{title:'Anna',text:'Ja'}"));
        assertTrue(host.standIn.replies.isEmpty());
        // After the refused send, the text becomes notification_reply_failed and the ongoing flag
        // is clear, so the notification can be dismissed.
        Notification error = notifications(host)[0];
        assertEquals(host.activity.getString(R.string.notification_reply_failed), error.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, error.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void aPlainMessageGoesToThePushPluginsPath() throws Exception {
        Host host = Host.start(new Intent(Intent.ACTION_MAIN), System.out);
        String listener = host.post("PushNotifications", "addListener", new JSONObject("{eventName:'pushNotificationReceived'}"));
        // This message has type calendar and canReply yes rather than true; it goes to the
        // PushNotifications listener and no notification is shown.
        MessagingHost.fcmMessage(host, new JSONObject("{data:{type:'calendar',canReply:'yes',threadId:'t-2'}}"));
        // The listener's reply wraps the event in data, and the event holds the message's own data
        // object, hence two data levels.
        assertEquals("calendar", host.awaitReply(listener, 5_000).getJSONObject("data").getJSONObject("data").getString("type"));
        assertEquals(0, notifications(host).length);
    }

    @Test
    public void firebaseIsReadyFromTheAppsOwnValues() throws Exception {
        Host host = Host.start(new Intent(Intent.ACTION_MAIN), System.out);
        assertTrue(host.call("FirebaseStatus", "isReady", null).getJSONObject("data").getBoolean("ready"));
        // Firebase is set up from the app's resources: google_app_id becomes the default
        // FirebaseApp's application id.
        assertEquals(host.activity.getString(R.string.google_app_id), FirebaseApp.getInstance().getOptions().getApplicationId());
    }

    private static Host start(String refreshToken) throws Exception {
        Host host = Host.start(new Intent(Intent.ACTION_MAIN), System.out);
        host.call("WidgetBridge", "setRefreshCredentials", new JSONObject().put("refreshToken", refreshToken)
            .put("apiKey", "key").put("baseUrl", "https://api.bridarex.test").put("userId", "user-1"));
        return host;
    }

    private static Notification[] notifications(Host host) {
        return java.util.Arrays.stream(host.activity.getSystemService(NotificationManager.class).getActiveNotifications())
            .map(n -> n.getNotification()).toArray(Notification[]::new);
    }
}
