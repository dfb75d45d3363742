package com.veldavel.minecraft;

import java.util.concurrent.TimeUnit;

final class BrandingState {
    /**
     * Starts false, so branding counts as required until a fetch returns "optional".
     */
    private boolean optionalBranding;
    private long lastUpdatedNanos;

    void updateBrandingMode(String mode, long nowNanos) {
        // Any other value, including null or blank, means branding is required.
        optionalBranding = "optional".equals(mode);
        lastUpdatedNanos = nowNanos;
    }

    // Optional branding is only trusted while the last update is less than 10 minutes old.
    boolean shouldShowBranding(boolean chatAnnouncementEnabled, long nowNanos) {
        return chatAnnouncementEnabled
                || !optionalBranding
                || nowNanos - lastUpdatedNanos >= TimeUnit.MINUTES.toNanos(10);
    }
}
