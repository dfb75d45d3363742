package com.veldavel.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * Asks the control API for a newer release and keeps it as the pending notice in noticeFile, with
 * the players who have had it, so a restart neither loses the notice nor repeats it.
 */
final class UpdateChecker {
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .build();
    private final Path noticeFile;

    UpdateChecker(Path noticeFile) {
        this.noticeFile = noticeFile;
    }

    /**
     * Never throws: it runs on a fixed-delay executor, which a throw would stop. No API key is
     * needed.
     */
    void checkForUpdates(String baseUrl, String platform, String gameVersion, String channel, Consumer<String> log) {
        String version = runningVersion();
        try {
            String query = "?platform=" + encode(platform) + "&gameVersion=" + encode(gameVersion)
                    + "&channel=" + encode(channel) + "&version=" + encode(version);
            HttpRequest request = HttpRequest.newBuilder(ApiClient.toEndpointUri(baseUrl + "/api/plugin/updates" + query, false))
                    .timeout(Duration.ofSeconds(30))
                    .GET()
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new IOException("status " + response.statusCode());
            }
            String latest = Json.getString(response.body(), "latestVersion");
            synchronized (this) {
                Properties notice = load();
                if (latest.isBlank()) {
                    // Up to date: an older pending notice no longer applies.
                    Files.deleteIfExists(noticeFile);
                    return;
                }
                if (!latest.equals(notice.getProperty("latestVersion"))) {
                    notice.clear();
                    notice.setProperty("latestVersion", latest);
                    notice.setProperty("downloadUrl", Json.getString(response.body(), "downloadUrl"));
                    save(notice);
                }
                log.accept("VeldaVel update available: " + latest + " (running " + version + "). " + notice.getProperty("downloadUrl"));
            }
        } catch (Exception exception) {
            log.accept("VeldaVel update check failed: " + exception);
        }
    }

    // Each permitted player gets the pending notice once; who had it is kept in the file.
    synchronized void deliverPendingNotice(String playerId, boolean permitted, Consumer<String> send) {
        try {
            Properties notice = load();
            String latest = notice.getProperty("latestVersion", "");
            if (!permitted || latest.isBlank() || notice.containsKey("notified." + playerId)) {
                return;
            }
            send.accept("A VeldaVel update is available: " + latest + ". Download: " + notice.getProperty("downloadUrl", ""));
            notice.setProperty("notified." + playerId, "true");
            save(notice);
        } catch (IOException ignored) {
        }
    }

    private Properties load() throws IOException {
        Properties properties = new Properties();
        if (Files.exists(noticeFile)) {
            try (InputStream input = Files.newInputStream(noticeFile)) {
                properties.load(input);
            }
        }
        return properties;
    }

    private void save(Properties properties) throws IOException {
        Files.createDirectories(noticeFile.toAbsolutePath().getParent());
        try (OutputStream output = Files.newOutputStream(noticeFile)) {
            properties.store(output, "VeldaVel update notices");
        }
    }

    // The build's own version, from the jar manifest.
    private static String runningVersion() {
        String version = UpdateChecker.class.getPackage().getImplementationVersion();
        return version == null ? "" : version;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
