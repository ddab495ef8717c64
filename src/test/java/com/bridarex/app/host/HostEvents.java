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
            case "scanPages": // the document scanner's UI and the camera: ScannerHost
            case "scanCancel":
            case "scannerModule":
            case "textPhoto":
                ScannerHost.run(host, step);
                break;
            default:
                throw new IllegalArgumentException("unknown host event " + step);
        }
    }
}
