package com.veldavel.minecraft;

/**
 * One snapshot of the tunnel settings. The field names are the ones its readers use: token is the
 * API key, baseUrl the control API, subdomain the relay URL, serverName the group id,
 * pluginVersion the service name, region the local host and remotePort the quick-code minutes.
 */
final class TunnelSettings {
    final String token;
    final String baseUrl;
    final String subdomain;
    final String serverName;
    final String pluginVersion;
    final String region;
    final int localPort;
    final String visibility;
    final int remotePort;

    TunnelSettings(String apiKey, String controlUrl, String relayUrl, String groupId, String serviceName,
                   String localHost, int localPort, String visibility, int quickCodeMinutes) {
        this.token = apiKey;
        this.baseUrl = controlUrl;
        this.subdomain = relayUrl;
        this.serverName = groupId;
        this.pluginVersion = serviceName;
        this.region = localHost;
        this.localPort = localPort;
        this.visibility = visibility;
        this.remotePort = quickCodeMinutes;
    }

    boolean isConfigured() {
        return !token.isBlank();
    }
}
