package com.bridarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.widget.Button;
import com.bridarex.app.host.MainHost;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void uncaughtExceptionStoresReportAndOpensCrashScreen() throws Exception {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("no snapshot");
        }, "Worker-7");
        worker.start();
        worker.join(10_000);

        String report = CrashStore.INSTANCE.read(app);
        assertTrue(report, report.startsWith("BridaRex native crash\ntime: "));
        assertTrue(report, report.contains("thread: Worker-7\ntype: java.lang.IllegalStateException\nmessage: no snapshot\n\n"
            + "java.lang.IllegalStateException: no snapshot\n\tat "));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
        assertEquals(report, started.getStringExtra(CrashReportActivity.EXTRA_REPORT));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void screenShowsExtraElseStoredElseMissingAndCopiesIt() {
        Intent plain = new Intent(app, CrashReportActivity.class);
        assertEquals("Kein Absturzbericht vorhanden.", shownAndCopied(plain));
        CrashStore.INSTANCE.save(app, "stored report");
        assertEquals("stored report", shownAndCopied(plain));
        assertEquals("from extra", shownAndCopied(new Intent(plain).putExtra(CrashReportActivity.EXTRA_REPORT, "from extra")));
    }

    /** The report the screen shows, checked to be what its button copies. */
    private String shownAndCopied(Intent intent) {
        CrashReportActivity screen = Robolectric.buildActivity(CrashReportActivity.class, intent).setup().get();
        List<String> texts = new ArrayList<>();
        Button copy = MainHost.texts(screen.getWindow().getDecorView(), texts);
        copy.performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Absturzbericht", clipboard.getPrimaryClip().getDescription().getLabel());
        String shown = texts.get(texts.size() - 1);
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        return shown;
    }
}
