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
            case "shareIntent": // {"host":"shareIntent","text":"…","subject"?,"from"?,"package"?}: an app shares text to MainActivity
                ShareHost.shareIntent(host, step);
                break;
            case "pickShareTarget": // {"host":"pickShareTarget","package":"…","class":"…"}: the user picks a share-sheet target
                ShareHost.pickShareTarget(host, step);
                break;
            case "fcmMessage": // {"host":"fcmMessage","data":{…}}: FCM delivers a data message to the messaging service
                MessagingHost.fcmMessage(host, step);
                break;
            case "notificationReply": // {"host":"notificationReply","title":"…","text":"…"}: the user answers a notification inline
                MessagingHost.notificationReply(host, step);
                break;
            case "standInToken": // {"host":"standInToken","token":"…","userId":"…"}: the stand-in token endpoint learns a refresh token
                MessagingHost.standInToken(host, step);
                break;
            case "scanPages": // the document scanner's UI and the camera: ScannerHost
            case "scanCancel":
            case "scannerModule":
            case "textPhoto":
                ScannerHost.run(host, step);
                break;
            case "biometricSensor": // {"host":"biometricSensor","enrolled":true,"deviceSecure":true,"type":"fingerprint"}
                BiometricHost.sensor(host, step);
                break;
            case "biometric": // {"host":"biometric","result":"success"|"failure"|"cancel"|"lockout"}: the user at the prompt
                BiometricHost.prompt(host, step);
                break;
            case "screen": // {"host":"screen"}: the window's FLAG_SECURE and an activity the app opened
                BiometricHost.screen(host);
                break;
            case "appSwitch": // {"host":"appSwitch"}: the user leaves the app and comes back
                DocumentHost.appSwitch(host);
                break;
            case "makeFile": // {"host":"makeFile","name":"photo","kind":"image"|"pdf","chunks":2}
                DocumentHost.makeFile(host, step);
                break;
            case "sameBytes": // {"host":"sameBytes","file":"photo","data":"$data"}
                DocumentHost.sameBytes(host, step);
                break;
            case "jpeg": // {"host":"jpeg","data":"$data"}: size and pixels of a JPEG the page got
                DocumentHost.jpeg(host, step);
                break;
            case "standInObject": // {"host":"standInObject","key":"bucket/path","file":"photo"}
                DocumentHost.standInObject(host, step);
                break;
            case "standInHold": // {"host":"standInHold","hold":true}: storage uploads stall until released
                DocumentHost.standInHold(host, step);
                break;
            case "statusBar": // {"host":"statusBar"}: the system runs started/stopped services; prints notifications
                DocumentHost.statusBar(host);
                break;
            case "wait": // {"host":"wait","ms":500}: real time passes for work on background threads
                DocumentHost.waitFor(host, step.getLong("ms"));
                break;
            case "appFiles": // {"host":"appFiles","dir":"cache/document-upload-staging"} ("noBackup/…" too)
                DocumentHost.appFiles(host, step);
                break;
            case "widget": // {"host":"widget","receiver":"TasksWidgetReceiver","size":"250x260"}: place/update, print its texts
            case "widgetSnapshot": // {"host":"widgetSnapshot","file":F} or {…,"json":{…}}: the page's WidgetBridge.updateSnapshot, {{day±N}} dated
            case "widgetTap": // {"host":"widgetTap","receiver":…,"size":…,"text":"Milk","check":true?}: tap that row (or its check box)
                WidgetHost.run(host, step);
                break;
            case "refreshWork": // {"host":"refreshWork"}: the state of the widget refresh work; its period passes and it runs
                WidgetHost.refreshWork(host);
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
