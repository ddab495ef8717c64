package com.bridarex.standin;

import android.system.ErrnoException;
import android.system.OsConstants;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Stand-in for the device's rename(2) behind android.system.Os.rename: Robolectric's libcore.io.Linux
 * leaves it a native no-op, so a rename does nothing. This one renames for real on this machine's
 * file system (an atomic move, replacing a file as rename(2) does); the rest is Robolectric's.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class RenamingLinux extends ShadowLinux {
    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Path.of(oldPath), Path.of(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }
}
