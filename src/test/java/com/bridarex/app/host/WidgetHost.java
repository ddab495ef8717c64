package com.bridarex.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import com.bridarex.app.widgets.WidgetContract;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

/**
 * The launcher's part for the app's home-screen widgets (AppWidgetHost): places a widget of a
 * receiver, asks it to update (APPWIDGET_UPDATE), lays its RemoteViews out at a size as the
 * launcher does and prints the texts it shows; taps a row or its check box by the row's text.
 * One widget id per receiver; its RemoteViews carry every size of the widget's SizeMode.
 */
public final class WidgetHost {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(100);
    private static final long WAIT_MS = 20_000;
    private static final long QUIET_MS = 1_000;

    private WidgetHost() {}

    public static void run(Host host, JSONObject step) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if ("widgetSnapshot".equals(step.getString("host"))) {
            // The page's snapshot, its {{day}} / {{day+N}} keys made today's local dates.
            Matcher day = Pattern.compile("\\{\\{day([+-]\\d+)?}}").matcher(step.has("json")
                ? step.getJSONObject("json").toString() : Files.readString(Path.of(step.getString("file"))));
            StringBuilder json = new StringBuilder();
            while (day.find()) {
                day.appendReplacement(json, LocalDate.now().plusDays(day.group(1) == null ? 0 : Long.parseLong(day.group(1).replace("+", ""))).toString());
            }
            host.call("WidgetBridge", "updateSnapshot", new JSONObject().put("json", day.appendTail(json).toString()));
            return;
        }
        ComponentName provider = new ComponentName(app, "com.bridarex.app.widgets." + step.getString("receiver"));
        String[] wh = step.optString("size", "140x120").split("x");
        SizeF size = new SizeF(Float.parseFloat(wh[0]), Float.parseFloat(wh[1]));
        String label = "widget " + provider.getShortClassName().replace(".widgets.", "") + " " + step.optString("size", "140x120");
        int id = place(app, provider, size);
        if ("widget".equals(step.getString("host"))) {
            RemoteViews before = lastRemoteViews(id);
            // To the provider alone, as on a device (Robolectric's sendBroadcast hands an explicit
            // intent to every receiver whose filter has the action, i.e. all 8 widget receivers).
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(provider.getClassName()).getDeclaredConstructor().newInstance();
            Method pending = ShadowBroadcastPendingResult.class.getDeclaredMethod("create", int.class, String.class, Bundle.class, boolean.class);
            pending.setAccessible(true);
            receiver.setPendingResult((BroadcastReceiver.PendingResult) pending.invoke(null, 0, null, null, false));
            receiver.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
            show(host, label, awaitRedraw(host, id, before), size);
            return;
        }
        RemoteViews shown = lastRemoteViews(id);
        if (shown == null) {
            host.out.println(label + ": not drawn yet");
            return;
        }
        String text = step.getString("text");
        boolean check = step.optBoolean("check", false);
        View root = shown.apply(app, new FrameLayout(app), null, size);
        View row = innermost(root, text);
        View target = row == null || !check ? row : checkBox(row);
        if (target == null) {
            host.out.println(label + ": no " + (check && row != null ? "check box in the row" : "tap target") + " showing \"" + text + "\"");
            return;
        }
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        shadowOf(app).clearNextStartedActivities();
        target.performClick();
        host.advance(100);
        Intent started = shadowOf(app).getNextStartedActivity();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        String callback = null;
        for (Intent intent : sent.subList(broadcasts, sent.size())) {
            String name = intent.getStringExtra("ActionCallbackBroadcastReceiver:callbackClass");
            callback = name != null ? name.substring(name.lastIndexOf('.') + 1) : callback;
        }
        host.out.println(label + " tap " + (check ? "check box of " : "") + "\"" + text + "\" -> "
            + (started != null ? "opens " + started.getData() + " in " + started.getComponent().getShortClassName()
                : callback != null ? "runs " + callback : "nothing"));
        if (callback != null) {
            show(host, label, awaitRedraw(host, id, shown), size);
        }
    }

    /**
     * {"host":"refreshWork"}: prints the state of the app's unique widget refresh work; while it is
     * enqueued, lets its period pass as the system does and prints the placed widgets its run redrew.
     */
    public static void refreshWork(Host host) throws Exception {
        WorkInfo.State state = refreshState();
        if (state == null || state.isFinished()) {
            host.out.println("refresh work " + WidgetContract.WORK_REFRESH_NAME + ": " + (state == null ? "none" : state));
            return;
        }
        String now = redrawn(host, 0); // a run that is due runs at once
        host.out.println("refresh work " + WidgetContract.WORK_REFRESH_NAME + ": " + refreshState());
        host.out.println("refresh work ran now: " + now);
        host.out.println("refresh work ran 15 min later: " + redrawn(host, TimeUnit.MINUTES.toMillis(15))); // WidgetRefreshWorker's period
    }

    private static WorkInfo.State refreshState() throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
            .getWorkInfosForUniqueWork(WidgetContract.WORK_REFRESH_NAME).get();
        return work.isEmpty() ? null : work.get(work.size() - 1).getState();
    }

    /** Lets ms pass on the main looper; which placed widgets the app then redrew. */
    private static String redrawn(Host host, long ms) throws Exception {
        Map<Integer, RemoteViews> before = new TreeMap<>();
        for (Object id : widgetInfos().keySet()) {
            before.put((Integer) id, lastRemoteViews((Integer) id));
        }
        host.advance(ms);
        List<String> redrawn = new ArrayList<>();
        for (Map.Entry<Integer, RemoteViews> widget : before.entrySet()) {
            if (awaitRedraw(host, widget.getKey(), widget.getValue()) != null) {
                redrawn.add(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()).getAppWidgetInfo(widget.getKey())
                    .provider.getShortClassName().replace(".widgets.", ""));
            }
        }
        return redrawn.isEmpty() ? "no widget redrawn" : "redrew " + String.join(", ", redrawn);
    }

    /** Binds the receiver's widget once (the launcher places it), with the size in its options. */
    private static int place(Application app, ComponentName provider, SizeF size) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int[] ids = manager.getAppWidgetIds(provider);
        int id = ids.length > 0 ? ids[0] : NEXT_ID.getAndIncrement();
        if (ids.length == 0) {
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = provider;
            info.minWidth = (int) size.getWidth();
            info.minHeight = (int) size.getHeight();
            shadowOf(manager).addBoundWidget(id, info);
        }
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, (int) size.getWidth());
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, (int) size.getWidth());
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, (int) size.getHeight());
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, (int) size.getHeight());
        options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, new ArrayList<>(List.of(size)));
        manager.updateAppWidgetOptions(id, options);
        return id;
    }

    /**
     * Lets time pass until the app hands the launcher new RemoteViews for the widget and then none
     * for QUIET_MS (it may draw more than once, e.g. for the launcher's update and then for its own
     * redraw request); null if none came.
     */
    private static RemoteViews awaitRedraw(Host host, int id, RemoteViews before) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        long changedAt = 0;
        RemoteViews last = before;
        while (System.currentTimeMillis() < deadline) {
            host.advance(100);
            RemoteViews now = lastRemoteViews(id);
            if (now != last) {
                last = now;
                changedAt = System.currentTimeMillis();
            } else if (last != before && System.currentTimeMillis() - changedAt >= QUIET_MS) {
                return last;
            }
            Thread.sleep(20);
        }
        return last == before ? null : last;
    }

    private static void show(Host host, String label, RemoteViews views, SizeF size) {
        if (views == null) {
            host.out.println(label + ": not redrawn");
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        host.out.println(label + ": " + String.join(" | ", texts(views.apply(app, new FrameLayout(app), null, size))));
    }

    /** The texts a person sees, in order: text views, check boxes as [ ]/[x], images by their description. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof CompoundButton) {
            out.add((((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((CompoundButton) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            out.add("(" + view.getContentDescription() + ")");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The innermost tappable view that shows the text (or an image so described). */
    private static View innermost(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = innermost(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        boolean shows = texts(view).stream().anyMatch(t -> t.equals(text) || t.equals("(" + text + ")"));
        return view.hasOnClickListeners() && shows ? view : null;
    }

    private static View checkBox(View view) {
        if (view instanceof CompoundButton) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = checkBox(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the app last handed the launcher for the widget (ShadowAppWidgetManager keeps it per id). */
    private static RemoteViews lastRemoteViews(int id) throws ReflectiveOperationException {
        Object info = widgetInfos().get(id);
        if (info == null) {
            return null;
        }
        Field last = info.getClass().getDeclaredField("lastRemoteViews");
        last.setAccessible(true);
        return (RemoteViews) last.get(info);
    }

    /** The placed widgets by id (ShadowAppWidgetManager's own record). */
    private static Map<?, ?> widgetInfos() throws ReflectiveOperationException {
        Object shadow = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        Field infos = shadow.getClass().getDeclaredField("widgetInfos");
        infos.setAccessible(true);
        return (Map<?, ?>) infos.get(shadow);
    }
}
