/*
 * Wraps single Android and java.time calls as static helpers. These cover job constraints on
 * storage and battery, lookup and creation of one notification channel, UTC conversions, ISO date
 * formatting, a configuration color-mode setter and a StrictMode detection flag.
 */
package com.bridarex.app.share;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.res.Configuration;
import android.os.StrictMode;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public abstract class PlatformCompat {
    public static void applyStorageNotLowRequirement(JobInfo.Builder builder, boolean enabled) {
        builder.setRequiresStorageNotLow(enabled);
    }

    /**
     * Uses the same channel id as createFallbackChannel, so this lookup finds that channel once it
     * has been registered with the manager.
     */
    public static NotificationChannel getFallbackChannel(NotificationManager manager) {
        return manager.getNotificationChannel("fcm_fallback_notification_channel");
    }

    public static NotificationChannel createFallbackChannel(String name) {
        // Only builds the channel object; the name is the label shown to the user, and the
        // importance is fixed at IMPORTANCE_DEFAULT.
        return new NotificationChannel("fcm_fallback_notification_channel", name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static String formatIsoDate(LocalDateTime time) {
        // ISO_LOCAL_DATE keeps only the date fields, so any time of day in the input is dropped
        // from the text.
        return time.format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    public static OffsetDateTime toUtcDateTime(Instant instant) {
        // Keeps the same instant, expressed at offset zero, so the local fields equal UTC
        // wall-clock values.
        return instant.atOffset(ZoneOffset.UTC);
    }

    public static ZoneId utcZone() {
        return ZoneOffset.UTC;
    }

    public static void applyBatteryNotLowRequirement(JobInfo.Builder builder, boolean enabled) {
        builder.setRequiresBatteryNotLow(enabled);
    }

    public static void setColorMode(Configuration configuration, int colorMode) {
        // Mutates the passed configuration in place; nothing is returned or copied.
        configuration.colorMode = colorMode;
    }

    public static void detectUnbufferedIoPolicy(StrictMode.ThreadPolicy.Builder builder) {
        builder.detectUnbufferedIo();
    }
}
