/*
 * Runs a WebSocket sync server for Blockbench on its own thread and turns its edit callbacks into
 * SaveFileMessage packets sent to the game server. The handler passed into the server converts
 * geometry and animation JSON to text and texture bytes to Base64 before sending. register() and
 * close() must pair up: close() clears the server and thread fields so register() can start a
 * fresh server afterwards.
 */
package me.calrotia.animorph.client.managers;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Base64;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.ModelUpdateHandler;
import me.calrotia.animorph.client.messages.SaveFileMessage;
import me.calrotia.animorph.client.models.sockets.BlockbenchSyncServer;
import me.calrotia.animorph.common.AnimorphCommon;

/**
 * Manager for WebSocket servers
 */
public class SocketsManager {

    // WebSocket servers
    private BlockbenchSyncServer blockbenchSyncServer;
    /**
     * The thread that runs blockbenchSyncServer.start(); close() waits on it after stopping the
     * server.
     */
    private Thread serverThread;

    private static final Gson GSON = new Gson();

    /**
     * Each callback differs only in the message kind ("model", "texture" or "animation") and how
     * its payload becomes a string.
     */
    private final ModelUpdateHandler handler = new ModelUpdateHandler() {
        @Override
        public void updateGeometry(final String assetPath, final JsonObject geometry) {
            AnimorphCommon.LOGGER.info("Saving geometry: {}", assetPath);
            // Geometry JSON is re-serialized with a plain Gson instance, so the sent text is
            // compact, not pretty-printed.
            final String content = GSON.toJson(geometry);
            AnimorphClient.getClientAPI().getMessagesManager().sendMessageToServer(new SaveFileMessage("model", assetPath, content));
        }

        @Override
        public void updateTexture(final String assetPath, final byte[] imageData, final int width, final int height) {
            AnimorphCommon.LOGGER.info("Saving texture: {} ({}x{})", assetPath, width, height);
            // Raw image bytes are Base64-encoded to fit the string payload; width and height are
            // only logged, not sent.
            final String content = Base64.getEncoder().encodeToString(imageData);
            AnimorphClient.getClientAPI().getMessagesManager().sendMessageToServer(new SaveFileMessage("texture", assetPath, content));
        }

        @Override
        public void updateAnimation(final String assetPath, final JsonObject animationData) {
            AnimorphCommon.LOGGER.info("Saving animation: {}", assetPath);
            final String content = GSON.toJson(animationData);
            AnimorphClient.getClientAPI().getMessagesManager().sendMessageToServer(new SaveFileMessage("animation", assetPath, content));
        }
    };

    /**
     * A second call while a server exists only logs a warning, which prevents two servers
     * contending for the same port.
     */
    public void register() {
        // WebSocket for Blockbench on a separate thread
        if (blockbenchSyncServer != null) {
            AnimorphCommon.LOGGER.warn("Blockbench server already registered!");
            return;
        }

        int port = 8765;
        // The port is fixed at 8765.
        blockbenchSyncServer = new BlockbenchSyncServer(port, handler);
        // start() runs on the new thread, so a failure there is only logged from that thread and
        // register() still returns normally and logs the port.
        serverThread = new Thread(() -> {
            try {
                blockbenchSyncServer.start();
            } catch (Exception e) {
                AnimorphCommon.LOGGER.error("Error starting Blockbench server", e);
            }
        }, "Blockbench-WebSocket-Server");
        // A daemon thread does not keep the JVM alive if close() is never called.
        serverThread.setDaemon(true);
        serverThread.start();

        AnimorphCommon.LOGGER.info("Blockbench Sync Server running on port {}", port);
    }

    public void close() {
        if (blockbenchSyncServer == null) return;

        try {
            AnimorphCommon.LOGGER.info("Stopping Blockbench server...");
            // The server is asked to stop first with a 1000 ms timeout, and only then is its
            // thread given up to 2000 ms to end before being interrupted.
            blockbenchSyncServer.stop(1000);

            // Wait max 2 seconds for the thread to stop
            if (serverThread != null && serverThread.isAlive()) {
                serverThread.join(2000);

                if (serverThread.isAlive()) {
                    AnimorphCommon.LOGGER.warn("Server thread didn't stop gracefully, interrupting...");
                    serverThread.interrupt();
                }
            }

            AnimorphCommon.LOGGER.info("Blockbench server stopped successfully");
        } catch (InterruptedException e) {
            AnimorphCommon.LOGGER.error("Error stopping Blockbench server", e);
            // Restores the interrupt flag that join() cleared, so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            AnimorphCommon.LOGGER.error("Unexpected error stopping server", e);
        } finally {
            // Cleared in every outcome, including failures, so register() can run again.
            blockbenchSyncServer = null;
            serverThread = null;
        }
    }
}
