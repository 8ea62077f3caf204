// Stand-in for Emotecraft's io.github.kosmx.emotes.server.serializer.UniversalEmoteSerializer.
package io.github.kosmx.emotes.server.serializer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection.State;
import dev.kosmx.playerAnim.core.util.Ease;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class UniversalEmoteSerializer {
    private static final Set<String> MOVE_KEYS = Set.of("tick", "easing", "turn", "comment");

    private UniversalEmoteSerializer() {
    }

    /**
     * Reads the emotes of a file; the format is taken from the file name's extension. Only the
     * Emotecraft JSON format ("json") is read; another format or malformed data throws.
     */
    public static List<KeyframeAnimation> readData(InputStream stream, String fileName) throws IOException {
        String format = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        // Emotecraft's own serializer also reads its binary emote format and Quark's format. This
        // stub throws on any extension but json.
        if (!format.equals("json")) {
            throw new IOException("Unsupported emote format: " + format);
        }
        try {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            return List.of(readJsonEmote(root));
        } catch (RuntimeException e) {
            throw new IOException("Invalid emote data in " + fileName + ": " + e.getMessage(), e);
        }
    }

    private static KeyframeAnimation readJsonEmote(JsonObject root) {
        JsonObject emote = root.getAsJsonObject("emote");
        if (emote == null || !emote.has("moves")) {
            throw new JsonParseException("no \"emote\" object with \"moves\"");
        }
        boolean degrees = getBoolean(emote, "degrees");
        Map<String, StateCollection> parts = new LinkedHashMap<>();
        int lastTick = 0;

        for (JsonElement element : emote.getAsJsonArray("moves")) {
            JsonObject move = element.getAsJsonObject();
            if (!move.has("tick")) {
                throw new JsonParseException("move without \"tick\"");
            }
            int tick = move.get("tick").getAsInt();
            Ease ease = readEase(move.has("easing") ? move.get("easing").getAsString() : "linear");
            // "turn" adds whole turns to the rotations of this move.
            float turn = getInt(move, "turn", 0) * (degrees ? 360f : (float) (2 * Math.PI));
            lastTick = Math.max(lastTick, tick);

            for (Map.Entry<String, JsonElement> partEntry : move.entrySet()) {
                if (MOVE_KEYS.contains(partEntry.getKey())) {
                    continue;
                }
                StateCollection part = parts.computeIfAbsent(partEntry.getKey(), UniversalEmoteSerializer::newPart);
                for (Map.Entry<String, JsonElement> axisEntry : partEntry.getValue().getAsJsonObject().entrySet()) {
                    String axis = axisEntry.getKey();
                    State state = axisState(part, axis);
                    // Axes the part does not have (e.g. the head's bend) are left out.
                    if (state == null) {
                        continue;
                    }
                    float value = axisEntry.getValue().getAsFloat();
                    if (axis.equals("pitch") || axis.equals("yaw") || axis.equals("roll")) {
                        value += turn;
                    }
                    state.addKeyFrame(new KeyframeAnimation.KeyFrame(tick, value, ease, null));
                }
            }
        }

        int beginTick = getInt(emote, "beginTick", 0);
        int endTick = getInt(emote, "endTick", lastTick);
        int stopTick = getInt(emote, "stopTick", endTick);
        Map<String, Object> extraData = new LinkedHashMap<>();
        // Values stay in the file's unit; the flag tells readers whether they are degrees or radians.
        extraData.put("degrees", degrees);
        if (root.has("name") && root.get("name").isJsonPrimitive()) {
            extraData.put("name", root.get("name").getAsString());
        }
        return new KeyframeAnimation(beginTick, stopTick, getBoolean(emote, "isLoop"), getInt(emote, "returnTick", 0),
                getBoolean(emote, "easeBeforeKeyframe"), parts, extraData);
    }

    // Resting positions are the vanilla player model's part pivots.
    private static StateCollection newPart(String name) {
        return switch (name) {
            case "head" -> new StateCollection(0, 0, 0, false, true);
            case "body", "torso" -> new StateCollection(0, 0, 0, true, true);
            case "rightArm" -> new StateCollection(-5, 2, 0, true, true);
            case "leftArm" -> new StateCollection(5, 2, 0, true, true);
            case "rightLeg" -> new StateCollection(-1.9f, 12, 0, true, true);
            case "leftLeg" -> new StateCollection(1.9f, 12, 0, true, true);
            default -> new StateCollection(0, 0, 0, false, true);
        };
    }

    private static State axisState(StateCollection part, String axis) {
        return switch (axis) {
            case "x" -> part.x;
            case "y" -> part.y;
            case "z" -> part.z;
            case "pitch" -> part.pitch;
            case "yaw" -> part.yaw;
            case "roll" -> part.roll;
            case "bend" -> part.bend;
            case "axis" -> part.bendDirection;
            case "scaleX" -> part.scaleX;
            case "scaleY" -> part.scaleY;
            case "scaleZ" -> part.scaleZ;
            default -> null;
        };
    }

    // "EASEINOUTSINE", "easeInOutSine" and "INOUTSINE" name the same curve; an unknown name is linear.
    private static Ease readEase(String name) {
        String upper = name.toUpperCase(Locale.ROOT);
        if (upper.startsWith("EASE")) {
            upper = upper.substring(4);
        }
        try {
            return Ease.valueOf(upper);
        } catch (IllegalArgumentException e) {
            return Ease.LINEAR;
        }
    }

    private static boolean getBoolean(JsonObject object, String key) {
        // getAsBoolean also reads the string form "true" that older files use.
        return object.has(key) && object.get(key).getAsBoolean();
    }

    private static int getInt(JsonObject object, String key, int fallback) {
        return object.has(key) ? object.get(key).getAsInt() : fallback;
    }
}
