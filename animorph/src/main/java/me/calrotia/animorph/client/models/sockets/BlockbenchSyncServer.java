/*
 * Runs a WebSocket server that lets Blockbench push model geometry, animations, textures and
 * config text into the game while it runs, handing each payload to a ModelUpdateHandler. Each text
 * message is parsed in onMessage and dispatched on its "type" field to a handler. Each handler
 * reads its fields, calls the handler, and answers with an "ack" naming the asset path, or the
 * server answers a ping with a "pong". Any exception raised while reading fields is caught in
 * onMessage and returned as an "error" object, so a bad message gets no ack. Lifecycle callbacks
 * post status lines to the local player through notifyPlayer.
 */
package me.calrotia.animorph.client.models.sockets;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;

import me.calrotia.animorph.client.interfaces.ModelUpdateHandler;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockbenchSyncServer extends WebSocketServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("BlockbenchSync");
    private final Gson gson = new Gson();
    private final ModelUpdateHandler modelHandler;

    public BlockbenchSyncServer(int port, ModelUpdateHandler modelHandler) {
        // Binding to the loopback address means only processes on the same machine can connect.
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.modelHandler = modelHandler;
        // A reconnect right after Blockbench disconnected finds the port still in TIME_WAIT.
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        LOGGER.info("Blockbench connected from: {}", conn.getRemoteSocketAddress());

        JsonObject welcome = new JsonObject();
        welcome.addProperty("type", "welcome");
        welcome.addProperty("message", "Connected to Animorph");
        conn.send(gson.toJson(welcome));

        // Passing true shows the notice on the action bar instead of in chat, so it does not stay
        // in the chat history.
        notifyPlayer(Component.literal("[Animorph] ").withStyle(ChatFormatting.GOLD).append(Component.literal("Blockbench connected").withStyle(ChatFormatting.GREEN)),true);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String who = remote ? "Blockbench" : "server";
        LOGGER.info("Blockbench disconnected by {} (code: {}, reason: {})", who, code, reason);

        // Code 1000 is the WebSocket normal closure, shown in gray; any other close code, such as
        // an abnormal drop, is shown in yellow.
        boolean clean = (code == 1000);
        notifyPlayer(Component.literal("[Animorph] ").withStyle(ChatFormatting.GOLD).append(Component.literal("Blockbench disconnected").withStyle(clean ? ChatFormatting.GRAY : ChatFormatting.YELLOW)),true);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            // Several inputs throw here and land in the catch below. A message that is not a JSON
            // object makes getAsJsonObject throw. A missing "type" makes get return null, so
            // getAsString throws.
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();
            String type = json.get("type").getAsString();

            LOGGER.info("Received message type: {}", type);

            switch (type) {
                case "ping" -> handlePing(conn);
                case "model" -> handleModelUpdate(conn, json);
                case "animation" -> handleAnimationUpdate(conn, json);
                case "texture" -> handleTextureUpdate(conn, json);
                // The three config types share one handler, which passes the type string on so
                // saveConfig can tell them apart.
                case "model_config", "emote_config", "hitbox" -> handleConfigUpdate(conn, json, type);
                default -> {
                    LOGGER.warn("Unknown message type: {}", type);
                    sendError(conn, "Unknown message type: " + type);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error processing message", e);
            sendError(conn, "Error processing message: " + e.getMessage());
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        LOGGER.error("WebSocket error", ex);
        // conn can be null for errors not tied to one connection, such as a failure at server
        // startup, so no reply can be sent.
        if (conn != null) {
            sendError(conn, ex.getMessage() != null ? ex.getMessage() : "Unknown error");
        }

        notifyPlayer(Component.literal("[Animorph] ").withStyle(ChatFormatting.GOLD).append(Component.literal("WebSocket error: " + ex.getMessage()).withStyle(ChatFormatting.RED)),false);
    }

    @Override
    public void onStart() {
        LOGGER.info("Blockbench Sync Server started on port {}", getPort());
        // The interval is in seconds. Connections that stop answering the library's pings within
        // about that time are closed.
        setConnectionLostTimeout(100);

        notifyPlayer(Component.literal("[Animorph] ").withStyle(ChatFormatting.GOLD).append(Component.literal("Blockbench sync ready on port " + getPort()).withStyle(ChatFormatting.AQUA)),false);
    }

    /**
     * WebSocket callbacks run on the server's own threads, so mc.execute queues the message onto
     * the client thread. The null check drops the message when no player exists, for example on
     * the title screen.
     */
    private void notifyPlayer(Component message, boolean actionBar) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.player != null) {
                mc.player.displayClientMessage(message, actionBar);
            }
        });
    }

    private void sendAck(WebSocket conn, String assetPath) {
        JsonObject ack = new JsonObject();
        ack.addProperty("type", "ack");
        ack.addProperty("asset", assetPath);
        ack.addProperty("status", "ok");
        conn.send(gson.toJson(ack));
    }

    private void sendError(WebSocket conn, String errorMessage) {
        JsonObject error = new JsonObject();
        error.addProperty("type", "error");
        error.addProperty("message", errorMessage);
        conn.send(gson.toJson(error));
    }

    private void handlePing(WebSocket conn) {
        JsonObject pong = new JsonObject();
        pong.addProperty("type", "pong");
        pong.addProperty("timestamp", System.currentTimeMillis());
        conn.send(gson.toJson(pong));
    }

    /**
     * Expects {"asset_path", "data": {"geometry": {...}}} and forwards only the geometry object.
     * If "data" is missing, getAsJsonObject returns null and the next call throws, so the update
     * fails with an error reply.
     */
    private void handleModelUpdate(WebSocket conn, JsonObject message) {
        String assetPath = message.get("asset_path").getAsString();

        JsonObject data = message.getAsJsonObject("data");
        JsonObject geometry = data.getAsJsonObject("geometry");

        LOGGER.info("Received model update: {}", assetPath);

        modelHandler.updateGeometry(assetPath, geometry);
        sendAck(conn, assetPath);
    }

    private void handleAnimationUpdate(WebSocket conn, JsonObject message) {
        String assetPath = message.get("asset_path").getAsString();

        JsonObject data = message.getAsJsonObject("data");

        // Rebuilds an object holding only "format_version" and "animations", dropping any other
        // keys in data. A missing format_version makes get return null and throws.
        JsonObject exportedAnimation = new JsonObject();
        exportedAnimation.addProperty("format_version", data.get("format_version").getAsString());
        exportedAnimation.add("animations", data.getAsJsonObject("animations"));

        LOGGER.info("Received animation update: {}", assetPath);

        modelHandler.updateAnimation(assetPath, exportedAnimation);
        sendAck(conn, assetPath);
    }

    private void handleConfigUpdate(WebSocket conn, JsonObject message, String configType) {
        String assetPath = message.get("asset_path").getAsString();

        JsonObject data = message.getAsJsonObject("data");
        // The config body arrives as a plain string and is passed to saveConfig unparsed.
        String content = data.get("content").getAsString();

        LOGGER.info("Received {} update: {}", configType, assetPath);

        modelHandler.saveConfig(assetPath, configType, content);
        sendAck(conn, assetPath);
    }

    private void handleTextureUpdate(WebSocket conn, JsonObject message) {
        String assetPath = message.get("asset_path").getAsString();

        JsonObject data = message.getAsJsonObject("data");
        JsonArray textures = data.getAsJsonArray("textures");

        LOGGER.info("Received texture update: {} ({} textures)", assetPath, textures.size());

        for (int i = 0; i < textures.size(); i++) {
            JsonObject texture = textures.get(i).getAsJsonObject();

            // Entries with no "base64" key or a JSON null value are skipped with a warning. The
            // ack after the loop is still sent.
            if (texture.has("base64") && !texture.get("base64").isJsonNull()) {
                String base64 = texture.get("base64").getAsString();

                // Strips a data-URL prefix: "data:image/png;base64,<payload>" keeps only the text
                // after the first comma. With no comma, indexOf returns -1 and substring(0) keeps
                // the whole string.
                String imageData = base64.substring(base64.indexOf(",") + 1);
                // The decoder throws IllegalArgumentException on invalid Base64. That aborts the
                // remaining textures and sends an error instead of an ack, while textures already
                // passed to updateTexture stay applied.
                byte[] imageBytes = Base64.getDecoder().decode(imageData);

                int width = texture.get("width").getAsInt();
                int height = texture.get("height").getAsInt();

                String textureName = texture.get("name").getAsString();
                // Only an exact lowercase ".png" suffix is removed.
                if (textureName.endsWith(".png")) {
                    textureName = textureName.substring(0, textureName.length() - 4);
                }

                // Places the texture in the asset's folder: asset "entity/wolf" with texture
                // "wolf_skin.png" gives "entity/wolf_skin". An asset path without a slash gives
                // just "wolf_skin".
                String texturePath = assetPath.contains("/")
                        ? assetPath.substring(0, assetPath.lastIndexOf('/') + 1) + textureName
                        : textureName;

                modelHandler.updateTexture(texturePath, imageBytes, width, height);
            } else {
                LOGGER.warn("Texture at index {} has no base64 data, skipping", i);
            }
        }

        sendAck(conn, assetPath);
    }
}
