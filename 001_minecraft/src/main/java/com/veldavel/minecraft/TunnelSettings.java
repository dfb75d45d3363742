/*
 * Holds one immutable set of tunnel settings, which ApiClient, BrandingState tests and RelayClient
 * read as plain fields.
 */
package com.veldavel.minecraft;

/**
 * One snapshot of the tunnel settings. baseUrl is the control API.
 */
final class TunnelSettings {
    final String apiKey;
    final String baseUrl;
    final String relayUrl;
    final String groupId;
    final String serviceName;
    final String localHost;
    final int localPort;
    final String visibility;
    final int quickCodeMinutes;

    TunnelSettings(String apiKey, String controlUrl, String relayUrl, String groupId, String serviceName,
                   String localHost, int localPort, String visibility, int quickCodeMinutes) {
        this.apiKey = apiKey;
        // The constructor's controlUrl parameter is stored under the name baseUrl.
        this.baseUrl = controlUrl;
        this.relayUrl = relayUrl;
        this.groupId = groupId;
        this.serviceName = serviceName;
        this.localHost = localHost;
        this.localPort = localPort;
        this.visibility = visibility;
        this.quickCodeMinutes = quickCodeMinutes;
    }

    boolean isConfigured() {
        // A key made only of whitespace, such as " ", counts as not configured; a null apiKey
        // would throw here.
        return !apiKey.isBlank();
    }
}
