/*
 * Checks Blockbench sync from start to end on the Fabric host. A WebSocket client plays
 * Blockbench, connects to the port the client opens, sends a model frame and waits for an
 * acknowledgement. It then checks that the client forwarded a save_file payload and that the
 * server wrote both the model file and a log entry. Finally, disconnecting and reconnecting the
 * socket has to work again.
 */
package me.calrotia.animorph.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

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
    /**
     * The temporary folder serves as the host's config folder, so every file the server writes
     * lands here.
     */
    @TempDir
    Path dir;

    @Test
    void aFrameSentToTheClientsSocketEndsInTheFileTheServerWrites() throws Exception {
        try (HostSession session = new HostSession(FabricHost::new, dir)) {
            // The second argument of each run is text the host prints, such as Host.join's "client
            // plays as Steve".
            session.run("join Steve", "client plays as Steve");
            session.run("animorph socket Steve connect", "[client chat] [Animorph] Blockbench sync ready on port 8765");

            List<String> replies = new CopyOnWriteArrayList<>();
            CountDownLatch acknowledged = new CountDownLatch(1);
            WebSocketClient blockbench = new WebSocketClient(new URI("ws://localhost:8765")) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    // The frame is sent as soon as the socket opens. Its asset_path of synced/cat
                    // becomes models/synced/cat.geo.json under the animorph folder.
                    send("{\"type\": \"model\", \"asset_path\": \"synced/cat\", \"data\": {\"geometry\": {\"format_version\": \"1.12.0\", \"minecraft:geometry\": []}}}");
                }

                @Override
                public void onMessage(String message) {
                    replies.add(message);
                    // Every reply is kept for the failure message, but only a reply containing
                    // "ack" releases the latch.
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
            Path log = dir.resolve("animorph/blockbench-saves.log");
            // The file is written off the console thread, so the log is polled every 20 ms for up
            // to 250 tries, about 5 seconds.
            for (int i = 0; i < 250 && !(Files.exists(log) && Files.readString(log).contains("synced/cat.geo.json")); i++) Thread.sleep(20);
            assertTrue(Files.readString(dir.resolve("animorph/models/synced/cat.geo.json")).contains("\"minecraft:geometry\""));
            assertTrue(Files.readString(log).contains("Steve created model 'synced/cat.geo.json'"), Files.readString(log));
            blockbench.closeBlocking();
            // Disconnecting sends connect_socket with socket=false. Connecting again afterwards
            // checks that the port can be opened a second time.
            session.run("animorph socket Steve disconnect", "[server -> Steve] animorph:connect_socket {socket=false}");
            session.run("animorph socket Steve connect", "[client chat] [Animorph] Blockbench sync ready on port 8765");
        }
    }
}
