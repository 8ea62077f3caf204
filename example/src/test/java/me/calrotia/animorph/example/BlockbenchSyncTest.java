package me.calrotia.animorph.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Blockbench's edits reach the server's config folder through the client's WebSocket. */
class BlockbenchSyncTest {
    @TempDir
    Path dir;

    /** A run just before may have left the port in TIME_WAIT for up to a minute. */
    private static void waitUntilThePortIsFree() throws InterruptedException {
        for (int i = 0; i < 70; i++) {
            try (ServerSocket socket = new ServerSocket()) {
                socket.setReuseAddress(false);
                socket.bind(new InetSocketAddress(8765));
                return;
            } catch (IOException e) {
                Thread.sleep(1000);
            }
        }
    }

    @Test
    void aFrameSentToTheClientsSocketEndsInTheFileTheServerWrites() throws Exception {
        waitUntilThePortIsFree();
        try (HostSession session = new HostSession(FabricHost::new, dir)) {
            session.run("join Steve", "client plays as Steve");
            session.run("animorph socket Steve connect", "[client chat] [Animorph] Blockbench sync ready on port 8765");

            List<String> replies = new CopyOnWriteArrayList<>();
            CountDownLatch acknowledged = new CountDownLatch(1);
            WebSocketClient blockbench = new WebSocketClient(new URI("ws://localhost:8765")) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    send("{\"type\": \"model\", \"asset_path\": \"synced/cat\", \"data\": {\"geometry\": {\"format_version\": \"1.12.0\", \"minecraft:geometry\": []}}}");
                }

                @Override
                public void onMessage(String message) {
                    replies.add(message);
                    if (message.contains("\"ack\"")) acknowledged.countDown();
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                }

                @Override
                public void onError(Exception e) {
                }
            };
            assertTrue(blockbench.connectBlocking(10, TimeUnit.SECONDS));
            assertTrue(acknowledged.await(10, TimeUnit.SECONDS), replies.toString());

            session.waitFor(0, "[Steve -> server] animorph:save_file");
            Path saved = dir.resolve("animorph/models/synced/cat.geo.json");
            for (int i = 0; i < 250 && !Files.exists(dir.resolve("animorph/blockbench-saves.log")); i++) Thread.sleep(20);
            assertTrue(Files.readString(saved).contains("\"minecraft:geometry\""));
            assertTrue(Files.readString(dir.resolve("animorph/blockbench-saves.log")).contains("Steve created model 'synced/cat.geo.json'"));
            blockbench.closeBlocking();
            session.run("animorph socket Steve disconnect", "[server -> Steve] animorph:connect_socket {socket=false}");
        }
    }
}
