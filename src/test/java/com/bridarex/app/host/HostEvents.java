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
            case "pickFolder": // {"host":"pickFolder","folder":"Vault","files":{"a.md":"text","notes/":""}} or {"host":"pickFolder","cancel":true}
                FolderPickerHost.pick(host, step); // the user picks that folder in the folder picker, or cancels it
                break;
            case "installReferrer": // {"host":"installReferrer","referrer":"utm_source=x&bridarex_invite=ABCD2345"}
                com.bridarex.standin.PlayReferrerService.install(step.getString("referrer")); // installed from the Play Store with it
                break;
            default:
                throw new IllegalArgumentException("unknown host event " + step);
        }
    }
}
