/*
 * Keeps one WebSocket to the relay and maps each relay connectionId to a TCP socket on the local
 * server, carrying bytes both ways as base64 inside JSON text frames. connect sends client.hello
 * and tcp.register, and a tcp.registered reply naming the same serviceId marks the client
 * registered; tcp.open, tcp.data and tcp.close frames then drive openBridge, forwardToLocal and
 * closeConnection. Each bridge holds one pool thread running pumpLocalToRelay, and data arriving
 * before its local socket connects waits in pendingData. Every outgoing frame goes through
 * sendText, which chains sends one after another.
 */
package com.veldavel.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * Bridges TCP connections between the relay WebSocket and the local server at
 * target.localHost:target.localPort. Each connection is keyed by its relay connectionId. Only JSON
 * text frames are acted on.
 */
final class RelayClient implements AutoCloseable, WebSocket.Listener {
    private final Logger logger;
    private final TunnelSettings target;
    private final Bootstrap bootstrap;
    static final int MAX_TEXT_BUFFER_CHARS = 1048576;
    static final int MAX_CONNECTIONS = 64;
    static final int MAX_PENDING_BYTES = 262144;
    /**
     * Core and maximum size both equal MAX_CONNECTIONS because each bridge keeps a thread for its
     * whole life in pumpLocalToRelay; when all threads are busy and the bounded queue is full,
     * submit throws RejectedExecutionException.
     */
    private final ExecutorService bridgeExecutor = new ThreadPoolExecutor(
        MAX_CONNECTIONS, MAX_CONNECTIONS, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(MAX_CONNECTIONS)
    );
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds a socket only once it has connected and its queued data has been written; a connection
     * still connecting has a lock here but no socket.
     */
    private final Map<String, Socket> sockets = new ConcurrentHashMap<>();
    private final Map<String, List<byte[]>> pendingData = new ConcurrentHashMap<>();
    /**
     * An entry means the connection is live. Each open creates a new lock object, so comparing
     * identity tells a waiting thread whether its connection was closed or replaced under the same
     * id.
     */
    private final Map<String, Object> connectionLocks = new ConcurrentHashMap<>();
    private final AtomicBoolean connected = new AtomicBoolean(false);
    private final AtomicBoolean registered = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final Object outputLock = new Object();
    private final StringBuilder textBuffer = new StringBuilder();
    private CompletableFuture<WebSocket> sendChain = CompletableFuture.completedFuture(null);
    private int pendingSendChars;
    private volatile WebSocket webSocket;
    private volatile ScheduledFuture<?> pingTask;

    RelayClient(Logger logger, TunnelSettings target, Bootstrap bootstrap) {
        this.logger = logger;
        this.target = target;
        this.bootstrap = bootstrap;
    }

    void connect() {
        URI uri = ApiClient.toEndpointUri(bootstrap.relayUrl, true);
        HttpClient.newHttpClient()
            .newWebSocketBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .buildAsync(uri, this)
            .thenAccept(ws -> {
                // close() may have run during the handshake; the late socket is aborted rather
                // than kept.
                if (closed.get()) {
                    ws.abort();
                    return;
                }
                // Assigned before the two sends, because sendText sends nothing while webSocket is
                // null; the chained sends keep hello ahead of register.
                webSocket = ws;
                sendText(Json.toJson(Map.of(
                    "type", "client.hello",
                    "deviceId", bootstrap.deviceId,
                    "token", bootstrap.relayToken
                )));
                sendText(Json.toJson(Map.of(
                    "type", "tcp.register",
                    "serviceId", bootstrap.serviceId,
                    "deviceId", bootstrap.deviceId
                )));
                startPing();
            })
            .exceptionally(error -> {
                connected.set(false);
                logger.warning("VeldaVel relay connection failed: " + error.getMessage());
                return null;
            });
    }

    boolean isConnected() {
        WebSocket socket = webSocket;

        return connected.get()
            && socket != null
            && !socket.isInputClosed()
            && !socket.isOutputClosed();
    }

    boolean isReady() {
        return registered.get() && isConnected();
    }

    // From creation until the relay confirms the service or the client is closed.
    boolean isRegistering() {
        return !registered.get() && !closed.get();
    }

    @Override
    public void onOpen(WebSocket socket) {
        if (closed.get()) {
            socket.abort();
            return;
        }

        // A reopened socket counts as unregistered until a new tcp.registered arrives.
        registered.set(false);
        connected.set(true);
        logger.info("Connected to VeldaVel relay");
        // The listener receives one message per request(1), so every handler asks for the next one
        // or delivery stops.
        socket.request(1);
        WebSocket.Listener.super.onOpen(socket);
    }

    @Override
    public CompletionStage<?> onText(WebSocket socket, CharSequence sequence, boolean last) {
        if (closed.get()) return null;

        synchronized (textBuffer) {
            // Oversized messages drop the whole relay connection.
            if (sequence.length() > MAX_TEXT_BUFFER_CHARS - textBuffer.length()) {
                textBuffer.setLength(0);
                socket.abort();
                close();
                return null;
            }

            textBuffer.append(sequence);
            if (last) {
                String message = textBuffer.toString();
                textBuffer.setLength(0);
                handleMessage(message);
            }
        }

        socket.request(1);
        return null;
    }

    @Override
    public CompletionStage<?> onBinary(WebSocket socket, ByteBuffer data, boolean last) {
        socket.request(1);
        return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket socket, int statusCode, String reason) {
        // Bridges are closed here without sending tcp.close, and closed stays false.
        connected.set(false);
        cancelPing();
        closeAllConnections();
        logger.info("VeldaVel relay closed: " + statusCode + " " + reason);
        return WebSocket.Listener.super.onClose(socket, statusCode, reason);
    }

    @Override
    public void onError(WebSocket socket, Throwable error) {
        connected.set(false);
        cancelPing();
        closeAllConnections();
        logger.warning("VeldaVel relay error: " + error.getMessage());
    }

    private void handleMessage(String message) {
        String type = Json.getString(message, "type");
        String connectionId = Json.getString(message, "connectionId");
        // An over-long id ends the whole relay session, not just one connection.
        if (connectionId.length() > 128) {
            close();
            return;
        }

        if ("tcp.open".equals(type) && !connectionId.isBlank()) {
            openBridge(connectionId);
            return;
        }

        if ("tcp.data".equals(type) && !connectionId.isBlank()) {
            forwardToLocal(connectionId, Json.getString(message, "dataBase64"));
            return;
        }

        if ("tcp.close".equals(type) && !connectionId.isBlank()) {
            closeConnection(connectionId);
            return;
        }

        if ("tcp.registered".equals(type)) {
            // Set true only when the echoed serviceId equals ours; any other id sets it false.
            registered.set(bootstrap.serviceId.equals(Json.getString(message, "serviceId")));
            logger.info("VeldaVel service registered: " + bootstrap.serviceId);
            return;
        }

        if ("client.pong".equals(type)) return;
        if ("relay.error".equals(type) || "tcp.error".equals(type)) {
            logger.warning("VeldaVel relay rejected a request. Check service access and connection status.");
        }
    }

    private void logDataFrame(String message) {
        if (!"tcp.data".equals(Json.getString(message, "type"))) return;

        String connectionId = Json.getString(message, "connectionId");
        String dataBase64 = Json.getString(message, "dataBase64");
        int decodedBytes = 0;
        if (!dataBase64.isBlank()) {
            try {
                decodedBytes = Base64.getDecoder().decode(dataBase64).length;
            } catch (IllegalArgumentException ignored) {
                decodedBytes = -1;
            }
        }

        logger.info(
            "VeldaVel ws<-edge type=tcp.data connectionId=" + connectionId
                + " jsonBytes=" + message.length()
                + " base64Chars=" + dataBase64.length()
                + " decodedBytes=" + decodedBytes
        );
    }

    private void startPing() {
        cancelPing();
        // First ping after 5 seconds, then every 10; ticks while disconnected send nothing but
        // keep the task scheduled until cancelPing.
        pingTask = scheduler.scheduleAtFixedRate(() -> {
            if (isConnected()) sendText(Json.toJson(Map.of(
                "type", "client.ping",
                "deviceId", bootstrap.deviceId
            )));
        }, 5, 10, TimeUnit.SECONDS);
    }

    private void cancelPing() {
        // Clearing the field first makes a second call a no-op; cancel(false) lets a ping already
        // running finish.
        ScheduledFuture<?> task = pingTask;
        pingTask = null;
        if (task != null) task.cancel(false);
    }

    private void openBridge(String connectionId) {
        Object lock = new Object();
        // The check and insert share one monitor, so duplicate tcp.open frames or a race at the
        // limit cannot both reserve a slot; a repeated open is ignored and one past
        // MAX_CONNECTIONS is refused with tcp.close.
        synchronized (connectionLocks) {
            if (connectionLocks.containsKey(connectionId)) return;
            if (connectionLocks.size() >= MAX_CONNECTIONS) {
                sendTcpClose(connectionId);
                return;
            }
            connectionLocks.put(connectionId, lock);
        }

        try {
            bridgeExecutor.submit(() -> {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(target.localHost, target.localPort), 5000);
                    logger.info("VeldaVel opened local TCP bridge " + connectionId + " -> "
                        + target.localHost + ":" + target.localPort);
                    // A missing or different lock means closeConnection ran during the connect, so
                    // the new socket is closed. Queued bytes are written before the socket is
                    // published, and forwardToLocal takes this same lock, so no later tcp.data can
                    // overtake them.
                    synchronized (lock) {
                        if (connectionLocks.get(connectionId) != lock) {
                            socket.close();
                            return;
                        }
                        flushPending(connectionId, socket);
                        sockets.put(connectionId, socket);
                        flushPending(connectionId, socket);
                    }
                    pumpLocalToRelay(connectionId, socket, lock);
                } catch (IOException ignored) {
                    // Reached when connecting, closing or writing queued data fails; tcp.close is
                    // sent to the relay whether or not this bridge was still current.
                    try {
                        socket.close();
                    } catch (IOException ignoredClose) {}
                    if (connectionLocks.get(connectionId) == lock) {
                        closeConnection(connectionId);
                    }
                    logger.warning("Could not reach the local game server. Check that it is running and the port is correct.");
                    sendTcpClose(connectionId);
                }
            });
        } catch (RejectedExecutionException rejected) {
            // Thrown when the pool and its queue are full or close() has shut it down; the
            // reserved slot is released and the relay told.
            closeConnection(connectionId);
            sendTcpClose(connectionId);
        }
    }

    private void pumpLocalToRelay(String connectionId, Socket socket, Object lock) {
        try (InputStream input = socket.getInputStream()) {
            // Each read of up to 8192 bytes becomes one tcp.data frame, copied into an exact-size
            // array so the base64 covers only bytes read; read returns -1 when the local server
            // ends its side.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                byte[] chunk = new byte[read];
                System.arraycopy(buffer, 0, chunk, 0, read);
                sendText(Json.toJson(Map.of(
                    "type", "tcp.data",
                    "connectionId", connectionId,
                    "dataBase64", Base64.getEncoder().encodeToString(chunk)
                )));
            }
        } catch (IOException ignored) {
        } finally {
            // Only a thread holding the current lock closes and reports; if the relay already sent
            // tcp.close, the entry is gone and no tcp.close is echoed back.
            synchronized (lock) {
                if (connectionLocks.get(connectionId) == lock) {
                    closeConnection(connectionId);
                    sendTcpClose(connectionId);
                }
            }
        }
    }

    private void forwardToLocal(String connectionId, String dataBase64) {
        Socket socket = sockets.get(connectionId);
        if (dataBase64.isBlank()) return;
        byte[] data;
        try {
            data = Base64.getDecoder().decode(dataBase64);
        } catch (IllegalArgumentException invalidData) {
            closeConnection(connectionId);
            sendTcpClose(connectionId);
            return;
        }

        Object lock = connectionLocks.get(connectionId);
        // No lock means an unknown or already closed id, and the data is dropped.
        if (lock == null) return;
        synchronized (lock) {
            // Checked again after locking because the connection may have closed in between.
            if (connectionLocks.get(connectionId) != lock) return;
            Socket liveSocket = sockets.get(connectionId);
            if (liveSocket == null) {
                // Local socket not connected yet: queue the data, within limits.
                List<byte[]> pending = pendingData.computeIfAbsent(connectionId, ignored -> new ArrayList<>());
                // The new chunk counts toward the total. Example: with 262,000 bytes queued, a
                // 200-byte chunk makes 262,200, above 262,144, so the connection closes; a queue
                // already holding 64 chunks closes too.
                int pendingBytes = data.length;
                for (byte[] item : pending) pendingBytes += item.length;
                if (pendingBytes > MAX_PENDING_BYTES || pending.size() >= 64) {
                    closeConnection(connectionId);
                    sendTcpClose(connectionId);
                    return;
                }
                pending.add(data);
                return;
            }
            try {
                // Writes happen under the connection lock, so frames for one connection reach the
                // local server in arrival order.
                writeBytes(liveSocket, data);
            } catch (IOException writeFailed) {
                closeConnection(connectionId);
                sendTcpClose(connectionId);
            }
        }
    }

    private void flushPending(String connectionId, Socket socket) throws IOException {
        // remove takes the list out of the map so each chunk is written once; an IOException from
        // writeBytes reaches the catch in openBridge.
        List<byte[]> pending = pendingData.remove(connectionId);
        if (pending == null) return;
        synchronized (pending) {
            for (byte[] data : pending) writeBytes(socket, data);
        }
    }

    private void writeBytes(Socket socket, byte[] data) throws IOException {
        OutputStream output = socket.getOutputStream();
        output.write(data);
        output.flush();
    }

    private void closeConnection(String connectionId) {
        Object lock = connectionLocks.get(connectionId);
        if (lock == null) return;
        synchronized (lock) {
            // The identity check makes repeat calls no-ops. Closing the socket also ends a read
            // blocked in pumpLocalToRelay; tcp.close is left to callers.
            if (connectionLocks.get(connectionId) != lock) return;
            pendingData.remove(connectionId);
            connectionLocks.remove(connectionId);
            Socket socket = sockets.remove(connectionId);
            if (socket != null) try {
                socket.close();
            } catch (IOException ignored) {}
        }
    }

    private void sendTcpClose(String connectionId) {
        sendText(Json.toJson(Map.of("type", "tcp.close", "connectionId", connectionId)));
    }

    private void sendText(String value) {
        WebSocket socket = webSocket;
        if (socket == null || socket.isOutputClosed()) return;
        synchronized (outputLock) {
            // At most 4194304 characters may wait unsent across all queued frames.
            if (value.length() <= 4194304 - pendingSendChars) {
                pendingSendChars += value.length();
                // exceptionally turns an earlier failed send back into the socket so one failure
                // does not skip later frames; thenCompose starts each send only after the previous
                // completes, since the JDK WebSocket allows one outstanding sendText. whenComplete
                // releases the count on success or failure.
                sendChain = sendChain.exceptionally(error -> socket)
                    .thenCompose(ignored -> socket.sendText(value, true))
                    .whenComplete((ignored, error) -> {
                        synchronized (outputLock) {
                            pendingSendChars -= value.length();
                        }
                    });
                return;
            }
        }
        // Too much unsent text queued: drop the relay connection. This runs outside outputLock,
        // because close() takes the connection locks and a bridge thread may hold one while it
        // waits for outputLock.
        socket.abort();
        close();
    }

    private void closeAllConnections() {
        // The ConcurrentHashMap key view tolerates the removals closeConnection makes during
        // iteration.
        for (String connectionId : connectionLocks.keySet()) {
            closeConnection(connectionId);
        }
    }

    @Override
    public void close() {
        // Set first so connect's callback and onOpen abort a socket that opens afterwards, and
        // onText ignores further frames.
        closed.set(true);
        connected.set(false);
        cancelPing();
        closeAllConnections();
        WebSocket socket = webSocket;
        if (socket != null) socket.abort();
        // shutdownNow stops the ping scheduler and interrupts bridge threads; the sockets closed
        // just above end their blocked reads.
        scheduler.shutdownNow();
        bridgeExecutor.shutdownNow();
    }
}
