/*
 * Runs a local WebSocket sync server on its own daemon thread and relays each edit it receives to
 * the game server as a SaveFileMessage. The anonymous handler does the conversion: JSON geometry
 * and animations are re-serialized with Gson, image bytes are Base64-encoded, and config text is
 * forwarded as is with its type as the message kind. register builds the server and its thread
 * once, and close stops both and clears the two fields. Because those fields are shared between
 * the calls, a register after close starts a fresh server.
 */
package me.calrotia.animorph.client.managers;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Base64;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.ModelUpdateHandler;
import me.calrotia.animorph.client.models.sockets.BlockbenchSyncServer;
import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.messages.SaveFileMessage;

/**
 * Manages the WebSocket server for Blockbench synchronization.
 */
public class SocketsManager {
    /**
     * Null means no server is running: register refuses to start a second one while this is set,
     * and close returns early while it is null.
     */
    private BlockbenchSyncServer blockbenchSyncServer;
    /**
     * Thread that runs the server's start call; close joins it for up to two seconds before
     * interrupting it.
     */
    private Thread serverThread;
    private static final Gson GSON = new Gson();

    /**
     * Handed to the server at construction; every callback logs the asset path and sends exactly
     * one SaveFileMessage carrying a kind, the asset path and the payload as a string.
     */
    private final ModelUpdateHandler handler = new ModelUpdateHandler() {
        @Override
        public void updateGeometry(String assetPath, JsonObject geometry) {
            AnimorphCommon.LOGGER.info("Saving geometry: {}", assetPath);
            String stringGeometry = GSON.toJson(geometry);
            AnimorphClient.getClientAPI().sendMessageToServer(new SaveFileMessage("model", assetPath, stringGeometry));
        }

        @Override
        public void updateTexture(String assetPath, byte[] imageData, int width, int height) {
            AnimorphCommon.LOGGER.info("Saving texture: {} ({}x{})", assetPath, width, height);
            // The message payload is text, so raw image bytes are Base64-encoded; width and height
            // only appear in the log and are not sent.
            String texture = Base64.getEncoder().encodeToString(imageData);
            AnimorphClient.getClientAPI().sendMessageToServer(new SaveFileMessage("texture", assetPath, texture));
        }

        @Override
        public void updateAnimation(String assetPath, JsonObject animationData) {
            AnimorphCommon.LOGGER.info("Saving animation: {}", assetPath);
            String animation = GSON.toJson(animationData);
            AnimorphClient.getClientAPI().sendMessageToServer(new SaveFileMessage("animation", assetPath, animation));
        }

        @Override
        public void saveConfig(String assetPath, String configType, String configData) {
            AnimorphCommon.LOGGER.info("Saving {} config: {}", configType, assetPath);
            // The config data is already a string, so it is sent unchanged and the caller's
            // configType becomes the message kind.
            AnimorphClient.getClientAPI().sendMessageToServer(new SaveFileMessage(configType, assetPath, configData));
        }
    };

    /**
     * Registers the Blockbench sync server if not already registered.
     */
    public void register() {
        if (blockbenchSyncServer != null) {
            AnimorphCommon.LOGGER.warn("Blockbench server already registered!");
            return;
        }
        
        // Fixed listening port, not configurable from this class.
        int port = 8765;
        this.blockbenchSyncServer = new BlockbenchSyncServer(port, handler);

        // start runs on a separate thread so register returns at once; exceptions thrown by start
        // are logged here and never reach the caller of register.
        this.serverThread = new Thread(() -> {
            try {
                this.blockbenchSyncServer.start();
            } catch (Exception e) {
                AnimorphCommon.LOGGER.error("Error starting Blockbench server", e);
            }
        }, "Blockbench-WebSocket-Server");

        // Daemon, so this thread alone does not keep the JVM running at shutdown.
        this.serverThread.setDaemon(true);
        this.serverThread.start();
    }

    /**
     * Stops the Blockbench server and cleans up resources.
     */
    public void close() {
        if (blockbenchSyncServer == null) {
            return;
        }

        try {
            AnimorphCommon.LOGGER.info("Stopping Blockbench server...");

            // Stop is given 1000 ms, then the thread gets up to 2000 ms to finish before it is
            // interrupted.
            this.blockbenchSyncServer.stop(1000);

            if (this.serverThread != null && this.serverThread.isAlive()) {
                this.serverThread.join(2000);

                if (this.serverThread.isAlive()) {
                    AnimorphCommon.LOGGER.warn("Server thread didn't stop gracefully, interrupting...");
                    this.serverThread.interrupt();
                }
            }

            AnimorphCommon.LOGGER.info("Blockbench server stopped successfully");
        } catch (InterruptedException e) {
            AnimorphCommon.LOGGER.error("Error stopping Blockbench server", e);
            // Restores the interrupt flag cleared by catching the exception, so code further up
            // the stack still sees it.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            AnimorphCommon.LOGGER.error("Unexpected error stopping server", e);
        } finally {
                // Runs even when stopping failed, so a later register is never blocked by a stale
                // server reference.
                this.blockbenchSyncServer = null;
                this.serverThread = null;
        }
    }
}
