/*
 * Decides when the periodic chat notice may be sent: a fixed interval timed from construction,
 * only on a standalone server, and only while the caller reports the relay ready.
 */
package com.veldavel.minecraft;

import java.util.concurrent.TimeUnit;

final class AnnouncementSchedule {
    static final String announcementMessage =
            "This server is connected through VeldaVel. To remove this message, please support us by upgrading your plan here: https://service.example/pricing/";

    private final boolean enabled;
    private final long intervalNanos;
    private long lastAnnouncedNanos;

    // The interval is clamped to between 10 minutes and one day.
    AnnouncementSchedule(boolean enabled, int intervalMinutes, long initialNanos) {
        this.enabled = enabled;
        this.intervalNanos = TimeUnit.MINUTES.toNanos(Math.max(10, Math.min(1440, intervalMinutes)));
        this.lastAnnouncedNanos = initialNanos;
    }

    static boolean isStandaloneServer() {
        return AnnouncementSchedule.class.getResource("/spigot-distribution.txt") == null;
    }

    boolean shouldAnnounce(long nowNanos, boolean ready) {
        if (!isStandaloneServer() || !enabled || !ready || nowNanos - lastAnnouncedNanos < intervalNanos) {
            return false;
        }
        // The timer restarts only when the answer is yes, so checks that fail on readiness or
        // timing don't push the next notice back.
        lastAnnouncedNanos = nowNanos;
        return true;
    }
}
