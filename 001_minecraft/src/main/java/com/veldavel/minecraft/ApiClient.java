/*
 * Wraps the host control API: each call builds a JSON body, posts it through postJson with the API
 * key header, and pulls fields from the JSON reply. toEndpointUri checks every request URI, and
 * requestBootstrap supplies the service identifiers that the quick-code call later needs.
 */
package com.veldavel.minecraft;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

final class ApiClient {
    /**
     * One client per instance is reused for all calls; it only bounds connection setup at 15 s,
     * while each request gets its own 30 s limit.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    static URI toEndpointUri(String base, boolean websocket) {
        URI uri = URI.create(base);
        String host = uri.getHost();
        boolean loopback = "127.0.0.1".equals(host) || "[::1]".equals(host);
        String secure = websocket ? "wss" : "https";
        String plaintext = websocket ? "ws" : "http";
        if (host == null || uri.getUserInfo() != null || uri.getFragment() != null
                || (!secure.equals(uri.getScheme()) && !(loopback && plaintext.equals(uri.getScheme())))) {
            throw new IllegalArgumentException("Use a secure HTTPS/WSS endpoint. Plaintext is allowed only on literal loopback addresses.");
        }
        return uri;
    }

    Bootstrap requestBootstrap(TunnelSettings settings) throws IOException, InterruptedException {
        Map<String, Object> request = Json.newObject();
        // Blank optional settings are left out of the body rather than sent as empty strings.
        if (!settings.groupId.isBlank()) {
            request.put("groupId", settings.groupId);
        }
        request.put("serviceName", settings.serviceName);
        request.put("protocol", "tcp");
        request.put("localHost", settings.localHost);
        request.put("localPort", settings.localPort);
        if (!settings.visibility.isBlank()) {
            request.put("accessScope", settings.visibility);
        }
        request.put("relayUrl", settings.relayUrl);

        String response = postJson(settings, "/api/host/bootstrap", Json.toJson(request));
        String deviceId = Json.getNestedString(response, "device", "id");
        String serviceId = Json.getNestedString(response, "service", "id");
        String serviceName = Json.getNestedString(response, "service", "name");
        String publicHostname = Json.getNestedString(response, "service", "publicHostname");
        String relayUrl = Json.getString(response, "relayUrl");
        String relayToken = Json.getString(response, "relayToken");
        // Only the identifiers and relay credentials are required; serviceName and publicHostname
        // may come back blank, which callers check.
        if (deviceId.isBlank() || serviceId.isBlank() || relayUrl.isBlank() || relayToken.isBlank()) {
            throw new IOException("Bootstrap response was missing relay fields");
        }
        return new Bootstrap(deviceId, serviceId, relayUrl, relayToken, serviceName, publicHostname);
    }

    String fetchBranding(TunnelSettings settings) throws IOException, InterruptedException {
        // Sends an empty JSON object and returns the reply's brandingMode string as is, for
        // BrandingState to interpret.
        return Json.getString(postJson(settings, "/api/host/branding", "{}"), "brandingMode");
    }

    String createQuickCode(TunnelSettings settings, Bootstrap bootstrap) throws IOException, InterruptedException {
        Map<String, Object> request = Json.newObject();
        if (!settings.groupId.isBlank()) {
            request.put("groupId", settings.groupId);
        }
        request.put("serviceId", bootstrap.serviceId);
        request.put("expiresInMinutes", settings.quickCodeMinutes);
        // Each code can be redeemed once and expires after the configured number of minutes.
        request.put("maxRedemptions", 1);
        String response = postJson(settings, "/api/host/quick-connect-codes", Json.toJson(request));
        String code = Json.getString(response, "code");
        if (code.isBlank()) {
            throw new IOException("Quick-connect response did not include a code");
        }
        return code;
    }

    private String postJson(TunnelSettings settings, String path, String json) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(toEndpointUri(settings.baseUrl + path, false))
                .timeout(Duration.ofSeconds(30))
                .header("content-type", "application/json")
                .header("x-veldavel-api-key", settings.apiKey)
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();
        HttpResponse<String> response = httpClient.send(
                request,
                HttpResponse.BodyHandlers.ofString()
        );
        // Any non-2xx status becomes an IOException carrying only the status code; the response
        // body is dropped.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("VeldaVel API request failed with status " + response.statusCode());
        }
        return response.body();
    }
}
