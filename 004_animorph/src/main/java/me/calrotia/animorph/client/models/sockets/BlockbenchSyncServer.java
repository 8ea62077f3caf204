/*
 * Runs a WebSocket server that receives JSON messages from a local editor client and passes model,
 * animation and texture payloads to a ModelUpdateHandler. When a client connects it gets a welcome
 * message. onMessage parses each text frame, reads its "type" field and sends it to one handler
 * method. Each update handler reads "asset_path" and the "data" object, reshapes the payload, then
 * calls the matching modelHandler method. A parse or field error in any step is caught in
 * onMessage and logged, and that message is dropped.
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

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockbenchSyncServer extends WebSocketServer
{
    private static final Logger LOGGER = LoggerFactory.getLogger("BlockbenchSync");
    private final Gson gson = new Gson();
    private final ModelUpdateHandler modelHandler;

    public BlockbenchSyncServer(int port, ModelUpdateHandler modelHandler)
    {
        // Binding to the loopback address means only processes on the same machine can reach the
        // port.
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.modelHandler = modelHandler;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake)
    {
        LOGGER.info("Blockbench connected from: {}", conn.getRemoteSocketAddress());

        // Send welcome message
        JsonObject welcome = new JsonObject();
        welcome.addProperty("type", "welcome");
        welcome.addProperty("message", "Connected to Minecraft Fabric Mod");
        // The client receives {"type":"welcome","message":...} once per new connection, before any
        // reply to its own messages.
        conn.send(gson.toJson(welcome));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote)
    {
        LOGGER.info("Blockbench disconnected: {} (code: {})", reason, code);
    }

    @Override
    public void onMessage(WebSocket conn, String message)
    {
        try
        {
            // A frame that is not a JSON object, or one without "type", throws here. The catch
            // below logs it.
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();
            String type = json.get("type").getAsString();

            LOGGER.info("Received message type: {}", type);

            switch (type)
            {
                case "ping" -> handlePing(conn);
                case "model" -> handleModelUpdate(json);
                case "animation" -> handleAnimationUpdate(json);
                case "texture" -> handleTextureUpdate(json);
                default -> LOGGER.warn("Unknown message type: {}", type);
            }
        }
        catch (Exception e)
        {
            // Missing fields, bad Base64 or a handler failure in any case above also end up here.
            // Textures already applied earlier in the same batch stay applied.
            LOGGER.error("Error processing message", e);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex)
    {
        LOGGER.error("WebSocket error", ex);
    }

    @Override
    public void onStart()
    {
        LOGGER.info("Blockbench Sync Server started on port {}", getPort());
        // Java-WebSocket takes this interval in seconds. It checks on that interval whether each
        // connection still answers pings.
        setConnectionLostTimeout(100);
    }

    private void handlePing(WebSocket conn)
    {
        JsonObject pong = new JsonObject();
        pong.addProperty("type", "pong");
        // The client can use the epoch-millisecond timestamp to measure the round trip.
        pong.addProperty("timestamp", System.currentTimeMillis());
        conn.send(gson.toJson(pong));
    }

    private void handleModelUpdate(JsonObject message)
    {
        String assetPath = message.get("asset_path").getAsString();
        JsonObject data = message.getAsJsonObject("data");
        // Only the "geometry" object is forwarded. Any other keys under "data" are ignored.
        JsonObject geometry = data.getAsJsonObject("geometry");

        LOGGER.info("Received model update: {}", assetPath);
        modelHandler.updateGeometry(assetPath, geometry);
    }

    private void handleAnimationUpdate(JsonObject message)
    {
        String assetPath = message.get("asset_path").getAsString();
        JsonObject data = message.getAsJsonObject("data");

        // Reconstruct the animation file structure
        JsonObject exportedAnimation = new JsonObject();
        // Only these two keys are copied from "data", giving for example
        // {"format_version":"1.8.0","animations":{...}}. Any other key is dropped.
        exportedAnimation.addProperty("format_version", data.get("format_version").getAsString());
        exportedAnimation.add("animations", data.getAsJsonObject("animations"));

        LOGGER.info("Received animation update: {}", assetPath);
        modelHandler.updateAnimation(assetPath, exportedAnimation);
    }

    private void handleTextureUpdate(JsonObject message)
    {
        String assetPath = message.get("asset_path").getAsString();
        JsonObject data = message.getAsJsonObject("data");
        JsonArray textures = data.getAsJsonArray("textures");

        LOGGER.info("Received texture update: {} ({} textures)", assetPath, textures.size());

        for (int i = 0; i < textures.size(); i++)
        {
            JsonObject texture = textures.get(i).getAsJsonObject();
            String base64 = texture.get("base64").getAsString();

            // Remove data URI prefix
            String imageData = base64.substring(base64.indexOf(",") + 1);
            byte[] imageBytes = Base64.getDecoder().decode(imageData);

            int width = texture.get("width").getAsInt();
            int height = texture.get("height").getAsInt();
            String textureName = texture.get("name").getAsString();

            // Remove .png extension if present
            if (textureName.endsWith(".png"))
            {
                // Drops the four characters of ".png". The match is case-sensitive, so ".PNG" is
                // kept.
                textureName = textureName.substring(0, textureName.length() - 4);
            }

            // Texture lives next to the asset: asset directory + texture name
            String texturePath;
            // For asset "entity/wolf.geo.json" and texture "wolf.png", the path becomes
            // "entity/wolf". A bare asset name with no slash gives just "wolf".
            if (assetPath.contains("/"))
            {
                // Extract directory from asset path
                String assetDir = assetPath.substring(0, assetPath.lastIndexOf('/') + 1);
                texturePath = assetDir + textureName;
            }
            else
            {
                texturePath = textureName;
            }

            // The handler is called once for each entry in the "textures" array, in array order.
            modelHandler.updateTexture(texturePath, imageBytes, width, height);
        }
    }
}
