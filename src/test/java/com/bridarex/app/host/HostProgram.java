package com.bridarex.app.host;

import android.content.Intent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -B test -Dtest=HostProgram -Dcalls=FILE`. Starts MainActivity and runs FILE, one
 * JSON object a line: a plugin call {pluginId, methodName, options, waitMs?} posted as the page
 * posts it, or a host event {host, ...} (see HostEvents). Prints each call, reply and event. A
 * string "$path" in a line stands for a field of an earlier reply or a host event's value (HostValues).
 * Native graphics: images are really drawn, encoded and decoded (the scanner's pages, OCR input).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostPdfDocument.class)
public class HostProgram {
    @Test
    public void run() throws Exception {
        Path calls = Path.of(System.getProperty("calls", "examples/appearance.jsonl"));
        Host host = Host.start(new Intent(Intent.ACTION_MAIN), System.out);
        System.out.println("started " + host.activity.getClass().getName() + " with plugins " + host.appPlugins());
        for (String line : Files.readAllLines(calls, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            JSONObject step = (JSONObject) HostValues.resolve(host.values, new JSONObject(line));
            if (step.has("host")) {
                HostEvents.run(host, step);
            } else {
                host.call(step.getString("pluginId"), step.getString("methodName"),
                    step.optJSONObject("options"), step.optLong("waitMs", 20_000));
            }
        }
        host.drain();
    }
}
