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
            case "perf": case "focus": case "shake": case "keyboard": case "rendererGone": case "pageFinished":
            case "loadedUrl": case "offlinePage": case "crash": case "crashScreen": // MainActivity's own jobs, crash screen
                MainHost.run(host, step);
                break;
            default:
                throw new IllegalArgumentException("unknown host event " + step);
        }
    }
}
