package com.bridarex.app.host;

import org.json.JSONObject;

/** What the host (device, launcher, user) does between plugin calls, by the line's "host" name. */
final class HostEvents {
    private HostEvents() {}

    static void run(Host host, JSONObject step) throws Exception {
        switch (step.getString("host")) {
            case "advance": // {"host":"advance","ms":10000}: time passes
                host.advance(step.getLong("ms"));
                break;
            case "widget": // {"host":"widget","receiver":"TasksWidgetReceiver","size":"250x260"}: place/update, print its texts
            case "widgetSnapshot": // {"host":"widgetSnapshot","file":F} or {…,"json":{…}}: the page's WidgetBridge.updateSnapshot, {{day±N}} dated
            case "widgetTap": // {"host":"widgetTap","receiver":…,"size":…,"text":"Milk","check":true?}: tap that row (or its check box)
                WidgetHost.run(host, step);
                break;
            default:
                throw new IllegalArgumentException("unknown host event " + step);
        }
    }
}
