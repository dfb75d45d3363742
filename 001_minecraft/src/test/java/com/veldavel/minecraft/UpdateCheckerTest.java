/*
 * Runs UpdateChecker against a VeldaVelService that offers one release. The first test follows a
 * notice through permitted and unpermitted players and across new instances reading the same file,
 * then through a later check that clears it. The second test checks that failed requests end as
 * one log line each, not an exception.
 */
package com.veldavel.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.VeldaVelService;

class UpdateCheckerTest {
    @TempDir
    Path folder;

    @Test
    void eachPermittedPlayerGetsThePendingNoticeOnceAcrossRestarts() throws Exception {
        Harness harness = new Harness(new VeldaVelService.Release("spigot", "stable", "2.0.0", "https://downloads.example/2"));
        Path file = folder.resolve("update-notices.properties");
        List<String> log = new ArrayList<>();
        List<String> sent = new ArrayList<>();
        UpdateChecker updates = new UpdateChecker(file);
        // The "stable" channel has the 2.0.0 release, so exactly one "update available" line is
        // logged.
        updates.checkForUpdates(harness.service.apiUrl(), "spigot", "1.20.4", "stable", log::add);
        assertEquals(1, log.size());
        assertTrue(log.get(0).startsWith("VeldaVel update available: 2.0.0"), log.get(0));

        // The unpermitted guest gets nothing and admin gets the notice once. A fresh UpdateChecker
        // on the same file, as after a restart, still skips admin, and owner gets the second
        // message.
        updates.deliverPendingNotice("guest", false, sent::add);
        updates.deliverPendingNotice("admin", true, sent::add);
        updates.deliverPendingNotice("admin", true, sent::add);
        new UpdateChecker(file).deliverPendingNotice("admin", true, sent::add);
        new UpdateChecker(file).deliverPendingNotice("owner", true, sent::add);
        assertEquals(List.of("A VeldaVel update is available: 2.0.0. Download: https://downloads.example/2",
                "A VeldaVel update is available: 2.0.0. Download: https://downloads.example/2"), sent);

        // Up to date for this channel: the pending notice no longer applies.
        updates.checkForUpdates(harness.service.apiUrl(), "spigot", "1.20.4", "beta", log::add);
        // The "beta" check found nothing newer and deleted the file, so moderator gets nothing.
        updates.deliverPendingNotice("moderator", true, sent::add);
        assertEquals(2, sent.size());
        harness.service.stop();
    }

    @Test
    void aFailedCheckIsLoggedInOneLineAndNotThrown() {
        List<String> log = new ArrayList<>();
        UpdateChecker updates = new UpdateChecker(folder.resolve("update-notices.properties"));
        // Plain http to a host that is not loopback is refused before sending, and a free port has
        // nothing listening. Both are caught and logged.
        updates.checkForUpdates("http://api.example", "spigot", "1.20.4", "stable", log::add);
        updates.checkForUpdates("http://127.0.0.1:" + Harness.freePort(), "spigot", "1.20.4", "stable", log::add);
        assertEquals(2, log.size());
        assertTrue(log.stream().allMatch(line -> line.startsWith("VeldaVel update check failed: ")), log.toString());
    }
}
