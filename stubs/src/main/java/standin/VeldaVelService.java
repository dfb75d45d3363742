// Stand-in for the VeldaVel service, which can't be had here: its control API (HTTP) and its relay
// (WebSocket), both on 127.0.0.1 only. Each registered service gets a public TCP port whose
// connections are carried over the relay to the device that registered it.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class VeldaVelService {
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A device and its one service, made by a bootstrap for an API key and a service name. */
    private static final class Service {
        final String key;
        final String deviceId = "dev_" + token(8);
        final String serviceId = "svc_" + token(8);
        final String name;
        final Map<String, Connection> connections = new ConcurrentHashMap<>();
        // Relays that registered the service, newest first; players go to the newest still open.
        final Deque<WebSocket> relays = new ConcurrentLinkedDeque<>();
        volatile String relayToken;
        ServerSocket publicPort;

        Service(String key, String name) {
            this.key = key;
            this.name = name;
        }
    }

    /** A player's connection on the public port and the relay that carries it. */
    private record Connection(Socket player, WebSocket relay) {}

    /** A release the update endpoint offers: platform, channel, version, download URL. */
    public record Release(String platform, String channel, String version, String downloadUrl) {}

    private final Set<String> apiKeys;
    private final List<Release> releases;
    private final Map<String, Service> services = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> quickCodes = new ConcurrentHashMap<>();
    private final AtomicInteger connectionCounter = new AtomicInteger();
    private final InetAddress host = InetAddress.getLoopbackAddress();
    private final HttpServer api;
    private final WebSocketServer relayServer;
    private volatile int nextPublicPort;

    public VeldaVelService(int apiPort, int relayPort, int publicPort, Set<String> apiKeys, List<Release> releases) throws IOException {
        this.apiKeys = apiKeys;
        this.releases = releases;
        this.nextPublicPort = publicPort;
        api = HttpServer.create(new InetSocketAddress(host, apiPort), 0);
        api.createContext("/api/host/bootstrap", exchange -> respond(exchange, this::bootstrap));
        api.createContext("/api/host/branding", exchange -> respond(exchange, (key, body) -> json("brandingMode", brandingMode(key))));
        api.createContext("/api/host/quick-connect-codes", exchange -> respond(exchange, this::quickCode));
        api.createContext("/api/plugin/updates", this::updates);
        relayServer = new WebSocketServer(new InetSocketAddress(host, relayPort)) {
            @Override
            public void onOpen(WebSocket socket, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket socket, int code, String reason, boolean remote) {
                for (Service service : services.values()) {
                    if (service.relays.remove(socket)) {
                        closeAll(service, socket);
                    }
                }
            }

            @Override
            public void onMessage(WebSocket socket, String message) {
                relayMessage(socket, GSON.fromJson(message, JsonObject.class));
            }

            @Override
            public void onError(WebSocket socket, Exception error) {
            }

            @Override
            public void onStart() {
            }
        };
        relayServer.setReuseAddr(true);
    }

    public void start() throws InterruptedException {
        api.start();
        relayServer.start();
        // The relay binds on its own thread; wait until it has a port.
        while (relayServer.getPort() == 0) {
            Thread.sleep(10L);
        }
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + api.getAddress().getPort();
    }

    public String relayUrl() {
        return "ws://127.0.0.1:" + relayServer.getPort() + "/relay";
    }

    public void stop() throws Exception {
        api.stop(0);
        relayServer.stop(1000);
        for (Service service : services.values()) {
            closeAll(service, null);
            if (service.publicPort != null) {
                service.publicPort.close();
            }
        }
    }

    /** Every key's plan is unpaid, so branding is required. */
    protected String brandingMode(String apiKey) {
        return "required";
    }

    private interface Handler {
        JsonObject handle(String apiKey, JsonObject body) throws StatusException;
    }

    private static final class StatusException extends Exception {
        final int status;

        StatusException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void respond(HttpExchange exchange, Handler handler) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("x-veldavel-api-key");
        try (InputStream input = exchange.getRequestBody()) {
            JsonObject body = GSON.fromJson(new String(input.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new StatusException(405, "method not allowed");
            }
            if (key == null || !apiKeys.contains(key)) {
                throw new StatusException(401, "unknown API key");
            }
            send(exchange, 200, handler.handle(key, body == null ? new JsonObject() : body));
        } catch (StatusException exception) {
            send(exchange, exception.status, json("error", exception.getMessage()));
        } catch (RuntimeException exception) {
            send(exchange, 400, json("error", String.valueOf(exception.getMessage())));
        }
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("content-type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonObject bootstrap(String key, JsonObject body) throws StatusException {
        String name = text(body, "serviceName");
        if (name.isBlank() || !"tcp".equals(text(body, "protocol"))) {
            throw new StatusException(400, "serviceName and protocol tcp are required");
        }
        Service service = services.computeIfAbsent(key + "\n" + name, ignored -> new Service(key, name));
        service.relayToken = token(24);
        JsonObject response = new JsonObject();
        response.add("device", json("id", service.deviceId));
        JsonObject serviceJson = json("id", service.serviceId);
        serviceJson.addProperty("name", service.name);
        serviceJson.addProperty("publicHostname", host.getHostAddress());
        response.add("service", serviceJson);
        response.addProperty("relayUrl", relayUrl());
        response.addProperty("relayToken", service.relayToken);
        return response;
    }

    private JsonObject quickCode(String key, JsonObject body) throws StatusException {
        Service service = serviceById(text(body, "serviceId"));
        if (service == null || !service.key.equals(key)) {
            throw new StatusException(404, "service not found");
        }
        String code = token(6).toUpperCase();
        JsonObject kept = json("serviceId", service.serviceId);
        kept.addProperty("expiresAt", Instant.now().plusSeconds(60L * body.get("expiresInMinutes").getAsInt()).toString());
        kept.addProperty("maxRedemptions", body.get("maxRedemptions").getAsInt());
        quickCodes.put(code, kept);
        JsonObject response = json("code", code);
        response.addProperty("expiresAt", kept.get("expiresAt").getAsString());
        return response;
    }

    // GET ?platform=&gameVersion=&channel=&version=: the newest matching release if newer, else {}.
    private void updates(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        Release newest = null;
        for (Release release : releases) {
            if (release.platform().equals(query.get("platform")) && release.channel().equals(query.get("channel"))
                    && (newest == null || compareVersions(release.version(), newest.version()) > 0)) {
                newest = release;
            }
        }
        JsonObject response = new JsonObject();
        if (newest != null && compareVersions(newest.version(), query.getOrDefault("version", "")) > 0) {
            response.addProperty("latestVersion", newest.version());
            response.addProperty("downloadUrl", newest.downloadUrl());
        }
        send(exchange, 200, response);
    }

    // Compares dotted numbers, such as 1.10.0 and 1.9.2; a part that is not a number counts as 0.
    static int compareVersions(String left, String right) {
        String[] a = left.split("[.-]");
        String[] b = right.split("[.-]");
        for (int index = 0; index < Math.max(a.length, b.length); index++) {
            int difference = Integer.compare(number(a, index), number(b, index));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int index) {
        try {
            return index < parts.length ? Integer.parseInt(parts[index]) : 0;
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    private void relayMessage(WebSocket socket, JsonObject message) {
        String type = text(message, "type");
        Service device = socket.getAttachment();
        if (type.equals("client.hello")) {
            Service service = services.values().stream()
                    .filter(candidate -> candidate.deviceId.equals(text(message, "deviceId"))).findFirst().orElse(null);
            if (service == null || !text(message, "token").equals(service.relayToken)) {
                socket.send(GSON.toJson(json("type", "relay.error")));
                socket.close(4001, "bad relay token");
                return;
            }
            socket.setAttachment(service);
        } else if (device == null) {
            socket.send(GSON.toJson(json("type", "relay.error")));
            socket.close(4001, "hello first");
        } else if (type.equals("client.ping")) {
            socket.send(GSON.toJson(json("type", "client.pong")));
        } else if (type.equals("tcp.register")) {
            if (!device.serviceId.equals(text(message, "serviceId"))) {
                socket.send(GSON.toJson(json("type", "tcp.error")));
                return;
            }
            register(device, socket);
        } else if (type.equals("tcp.data")) {
            String connectionId = text(message, "connectionId");
            Connection connection = device.connections.get(connectionId);
            try {
                if (connection != null) {
                    connection.player().getOutputStream().write(Base64.getDecoder().decode(text(message, "dataBase64")));
                }
            } catch (IOException | IllegalArgumentException exception) {
                closeConnection(device, connectionId);
            }
        } else if (type.equals("tcp.close")) {
            closeConnection(device, text(message, "connectionId"));
        }
    }

    private void register(Service service, WebSocket socket) {
        synchronized (service) {
            if (service.publicPort == null) {
                try {
                    service.publicPort = new ServerSocket(nextPublicPort, 50, host);
                } catch (IOException exception) {
                    socket.send(GSON.toJson(json("type", "tcp.error")));
                    return;
                }
                // Only the first service takes the set port; later ones get a free one.
                nextPublicPort = 0;
                GamePort.daemon(() -> acceptPlayers(service));
                System.out.println("[service] " + service.name + " (" + service.serviceId + ") takes players on port " + service.publicPort.getLocalPort());
            }
            service.relays.remove(socket);
            service.relays.addFirst(socket);
        }
        JsonObject registered = json("type", "tcp.registered");
        registered.addProperty("serviceId", service.serviceId);
        socket.send(GSON.toJson(registered));
    }

    // Each player connection on the public port becomes tcp.open, tcp.data and tcp.close on the relay.
    private void acceptPlayers(Service service) {
        while (!service.publicPort.isClosed()) {
            try {
                Socket player = service.publicPort.accept();
                WebSocket relay = service.relays.stream().filter(WebSocket::isOpen).findFirst().orElse(null);
                if (relay == null) {
                    player.close();
                    continue;
                }
                String connectionId = "conn_" + connectionCounter.incrementAndGet();
                service.connections.put(connectionId, new Connection(player, relay));
                relay.send(GSON.toJson(connectionMessage("tcp.open", connectionId)));
                GamePort.daemon(() -> {
                    byte[] buffer = new byte[8192];
                    try (InputStream input = player.getInputStream()) {
                        for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                            JsonObject data = connectionMessage("tcp.data", connectionId);
                            data.addProperty("dataBase64", Base64.getEncoder().encodeToString(Arrays.copyOf(buffer, read)));
                            relay.send(GSON.toJson(data));
                        }
                    } catch (IOException | RuntimeException ignored) {
                    }
                    if (service.connections.remove(connectionId) != null && relay.isOpen()) {
                        relay.send(GSON.toJson(connectionMessage("tcp.close", connectionId)));
                    }
                });
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    private static JsonObject connectionMessage(String type, String connectionId) {
        JsonObject message = json("type", type);
        message.addProperty("connectionId", connectionId);
        return message;
    }

    private static void closeConnection(Service service, String connectionId) {
        Connection connection = service.connections.remove(connectionId);
        try {
            if (connection != null) {
                connection.player().close();
            }
        } catch (IOException ignored) {
        }
    }

    // Closes the connections that relay carries, or all of them for null.
    private static void closeAll(Service service, WebSocket relay) {
        service.connections.forEach((connectionId, connection) -> {
            if (relay == null || connection.relay() == relay) {
                closeConnection(service, connectionId);
            }
        });
    }

    private Service serviceById(String serviceId) {
        return services.values().stream().filter(service -> service.serviceId.equals(serviceId)).findFirst().orElse(null);
    }

    private static String text(JsonObject object, String field) {
        return object.has(field) && object.get(field).isJsonPrimitive() ? object.get(field).getAsString() : "";
    }

    private static JsonObject json(String field, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(field, value);
        return object;
    }

    private static String token(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    /**
     * Usage: java -cp stubs-all.jar standin.VeldaVelService --key gwh_... [--api-port 8787]
     * [--relay-port 8788] [--public-port 25565] [--release platform,channel,version,downloadUrl]
     */
    public static void main(String[] args) throws Exception {
        Map<String, List<String>> options = new HashMap<>();
        for (int index = 0; index + 1 < args.length; index += 2) {
            options.computeIfAbsent(args[index], ignored -> new ArrayList<>()).add(args[index + 1]);
        }
        List<Release> releases = new ArrayList<>();
        for (String release : options.getOrDefault("--release", List.of())) {
            String[] parts = release.split(",", 4);
            releases.add(new Release(parts[0], parts[1], parts[2], parts[3]));
        }
        VeldaVelService service = new VeldaVelService(
                Integer.parseInt(options.getOrDefault("--api-port", List.of("8787")).get(0)),
                Integer.parseInt(options.getOrDefault("--relay-port", List.of("8788")).get(0)),
                Integer.parseInt(options.getOrDefault("--public-port", List.of("25565")).get(0)),
                Set.copyOf(options.getOrDefault("--key", List.of())), releases);
        service.start();
        System.out.println("[service] controlUrl: " + service.apiUrl() + "  relayUrl: " + service.relayUrl());
    }
}
