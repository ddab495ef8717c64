package com.bridarex.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import androidx.test.platform.app.InstrumentationRegistry;
import com.android.internal.content.ReferrerIntent;
import com.bridarex.app.MainActivity;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/** The host's part in sharing: another app shares text to MainActivity; the user picks a share-sheet target. */
public final class ShareHost {
    private ShareHost() {}

    /**
     * Another app shares text (ACTION_SEND text/plain) to the running MainActivity: as a singleTask
     * activity it gets it in onNewIntent, with the sender as its referrer, as ActivityThread delivers it.
     */
    public static void shareIntent(Host host, JSONObject step) throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
            .setComponent(new ComponentName(host.activity, MainActivity.class))
            .putExtra(Intent.EXTRA_TEXT, step.getString("text"));
        if (step.has("subject")) {
            intent.putExtra(Intent.EXTRA_SUBJECT, step.getString("subject"));
        }
        if (step.has("package")) { // a sender that names the target app itself
            intent.setPackage(step.getString("package"));
        }
        String from = step.optString("from", "com.example.browser");
        System.out.println("host " + from + " shares " + JSONObject.quote(step.getString("text")) + " to MainActivity (onNewIntent)");
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(host.activity, new ReferrerIntent(intent, from));
        host.drain();
    }

    /**
     * The share sheet that presentShare opened: prints what it was given, reads each shared URI as
     * the target app would, then the user picks {"package","class"}: the system sends the chooser's
     * callback IntentSender with EXTRA_CHOSEN_COMPONENT.
     */
    public static void pickShareTarget(Host host, JSONObject step) throws Exception {
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        if (chooser == null || !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            System.out.println("sheet none open (" + chooser + ")");
            return;
        }
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        List<Uri> streams = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(send.getAction())) {
            streams.addAll(send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
        } else {
            streams.add(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        }
        ClipData clip = send.getClipData();
        System.out.println("sheet " + send.getAction() + " type=" + send.getType()
            + " title=" + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)
            + " grantRead=" + ((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0)
            + " clipItems=" + (clip == null ? 0 : clip.getItemCount()));
        for (int i = 0; i < streams.size(); i++) {
            Uri uri = streams.get(i);
            boolean inClip = clip != null && i < clip.getItemCount() && uri.equals(clip.getItemAt(i).getUri());
            System.out.println("sheet stream " + uri + " inClip=" + inClip + " reads " + JSONObject.quote(read(host, uri)));
        }
        ComponentName picked = new ComponentName(step.getString("package"), step.getString("class"));
        System.out.println("host user picks " + picked.flattenToShortString());
        // Android 15 keeps the callback under CHOOSER_RESULT_INTENT_SENDER when its chooser-result flag is on.
        IntentSender callback = chooser.hasExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)
            ? chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender.class)
            : chooser.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT_INTENT_SENDER, IntentSender.class);
        callback.sendIntent(host.activity, Activity.RESULT_OK,
            new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, picked), null, null);
        host.drain();
    }

    /** Reads a shared URI as the target app does, through the content resolver. */
    public static String read(Host host, Uri uri) throws Exception {
        InputStream in = host.activity.getContentResolver().openInputStream(uri);
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        try {
            in.close();
        } catch (RuntimeException closed) {
            // Robolectric's close of the ParcelFileDescriptor needs java.io opened to it on Java 17;
            // the descriptor is marked closed before that fails.
        }
        return text;
    }
}
