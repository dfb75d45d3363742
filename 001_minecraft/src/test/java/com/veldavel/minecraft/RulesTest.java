/*
 * Unit checks on endpoint URL rules, branding timing, announcement intervals and relay
 * registration state, using nanosecond clock values passed in directly.
 */
package com.veldavel.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import standin.VeldaVelService;

/** The rules the tunnel, the status lines and the announcements rest on. */
class RulesTest {
    private static long minutes(long value) {
        // BrandingState and AnnouncementSchedule take clock values in nanoseconds, so the minutes
        // are converted here.
        return TimeUnit.MINUTES.toNanos(value);
    }

    @Test
    void plaintextEndpointsOnlyOnLiteralLoopback() {
        // The second argument allows ws/wss schemes. Plaintext http or ws is allowed only for
        // literal loopback IPs, so "localhost", user info, a fragment, a relative path or wss with
        // the flag false are all refused.
        assertEquals("https://api.example/x", ApiClient.toEndpointUri("https://api.example/x", false).toString());
        ApiClient.toEndpointUri("wss://relay.example/relay", true);
        ApiClient.toEndpointUri("http://127.0.0.1:8787/api", false);
        ApiClient.toEndpointUri("ws://[::1]:8788/relay", true);
        for (String refused : new String[] {"http://api.example", "http://localhost:8787", "https://user@api.example",
                "https://api.example/#part", "wss://relay.example/relay", "relative/path"}) {
            assertThrows(IllegalArgumentException.class, () -> ApiClient.toEndpointUri(refused, false), refused);
        }
    }

    @Test
    void optionalBrandingIsTrustedForTenMinutesOnly() {
        BrandingState branding = new BrandingState();
        assertTrue(branding.shouldShowBranding(false, 0L));
        // The mode is set at minute 1, so branding is hidden at minute 10 but shown again at
        // minute 11, ten minutes later; true forces it on.
        branding.updateBrandingMode("optional", minutes(1));
        assertFalse(branding.shouldShowBranding(false, minutes(10)));
        assertTrue(branding.shouldShowBranding(true, minutes(10)));
        assertTrue(branding.shouldShowBranding(false, minutes(11)));
        // An empty mode turns the optional state off, so branding shows again.
        branding.updateBrandingMode("", minutes(11));
        assertTrue(branding.shouldShowBranding(false, minutes(12)));
    }

    @Test
    void brandingFollowsTheServicePlan() throws Exception {
        Harness unpaid = new Harness();
        // A paid plan exists only here, among the tests.
        VeldaVelService paid = new VeldaVelService(0, 0, 0, Set.of(Harness.KEY), List.of()) {
            @Override
            protected String brandingMode(String apiKey) {
                return "optional";
            }
        };
        paid.start();
        BrandingState branding = new BrandingState();
        // The mode string that fetchBranding returns goes straight into updateBrandingMode.
        branding.updateBrandingMode(new ApiClient().fetchBranding(settings(paid.apiUrl())), minutes(1));
        assertFalse(branding.shouldShowBranding(false, minutes(2)));
        branding.updateBrandingMode(new ApiClient().fetchBranding(settings(unpaid.service.apiUrl())), minutes(3));
        assertTrue(branding.shouldShowBranding(false, minutes(4)));
        paid.stop();
        unpaid.service.stop();
    }

    private static TunnelSettings settings(String controlUrl) {
        return new TunnelSettings(Harness.KEY, controlUrl, "", "", "Server", "127.0.0.1", 25565, "", 30);
    }

    @Test
    void announcementsComeOncePerClampedIntervalWhileReady() {
        assertTrue(AnnouncementSchedule.isStandaloneServer());
        // An interval of 5 is raised to 10 minutes, so the first announcement falls at minute 10,
        // not 5. The call at minute 10 while not ready does not use up the slot, and the next one
        // comes at minute 20, not 19.
        AnnouncementSchedule schedule = new AnnouncementSchedule(true, 5, 0L);
        assertFalse(schedule.shouldAnnounce(minutes(10) - 1, true));
        assertFalse(schedule.shouldAnnounce(minutes(10), false));
        assertTrue(schedule.shouldAnnounce(minutes(10), true));
        assertFalse(schedule.shouldAnnounce(minutes(19), true));
        assertTrue(schedule.shouldAnnounce(minutes(20), true));

        // 2000 minutes is capped at 1440, one day. The start value of Long.MAX_VALUE makes the
        // sums overflow, so the times pass only if they are compared by difference.
        AnnouncementSchedule daily = new AnnouncementSchedule(true, 2000, Long.MAX_VALUE);
        assertFalse(daily.shouldAnnounce(Long.MAX_VALUE + minutes(1439), true));
        assertTrue(daily.shouldAnnounce(Long.MAX_VALUE + minutes(1440), true));
        // With announcements off, nothing is due even after an hour.
        assertFalse(new AnnouncementSchedule(false, 10, 0L).shouldAnnounce(minutes(60), true));
    }

    @Test
    void relayRegistersFromCreationUntilConfirmedOrClosed() {
        TunnelSettings settings = new TunnelSettings(" ", "https://api.example", "wss://relay.example/relay", "", "Server",
                "127.0.0.1", 25565, "", 30);
        assertFalse(settings.isConfigured());
        // A relay counts as registering from construction, before any connection, and stops
        // counting once it is closed.
        RelayClient relay = new RelayClient(Logger.getLogger("VeldaVel"), settings,
                new Bootstrap("device", "service", "wss://relay.example/relay", "token", "Server", ""));
        assertTrue(relay.isRegistering());
        assertFalse(relay.isReady());
        relay.close();
        assertFalse(relay.isRegistering());
    }
}
