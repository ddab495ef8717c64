package com.bridarex.app.host;

import android.os.Process;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowProcess;

/**
 * The device's process kill: on a device killProcess(myPid()) never returns, so the code after it
 * (System.exit) is never reached. Here the calling thread ends instead, and the JVM lives on.
 */
@Implements(Process.class)
public class HostProcess extends ShadowProcess {
    /** Ends the thread that killed its own process. */
    public static final class Killed extends Error {
        Killed() {
            super("process killed");
        }
    }

    @Implementation
    protected static void killProcess(int pid) {
        ShadowProcess.killProcess(pid);
        if (pid == Process.myPid()) {
            throw new Killed();
        }
    }

    @Resetter
    public static void reset() {
        ShadowProcess.reset();
    }
}
