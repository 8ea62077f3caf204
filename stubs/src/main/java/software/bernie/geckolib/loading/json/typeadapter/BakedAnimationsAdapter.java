// Stand-in for GeckoLib's software.bernie.geckolib.loading.json.typeadapter.BakedAnimationsAdapter.
package software.bernie.geckolib.loading.json.typeadapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.EasingType;
import software.bernie.geckolib.animation.keyframe.BoneAnimation;
import software.bernie.geckolib.animation.keyframe.Keyframe;
import software.bernie.geckolib.animation.keyframe.KeyframeStack;
import software.bernie.geckolib.loading.math.MathParser;
import software.bernie.geckolib.loading.math.MathValue;
import software.bernie.geckolib.loading.math.value.Constant;
import software.bernie.geckolib.loading.object.BakedAnimations;

/**
 * Reads a Bedrock "animations" object (animation name to animation) into {@link BakedAnimations}.
 * Times are converted from seconds to ticks; rotations from degrees to radians, with X and Y
 * negated to match the baked bones.
 */
public class BakedAnimationsAdapter implements JsonDeserializer<BakedAnimations> {
    @Override
    public BakedAnimations deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        Map<String, Animation> animations = new LinkedHashMap<>();

        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            try {
                animations.put(entry.getKey(), bakeAnimation(entry.getKey(), entry.getValue().getAsJsonObject(), context));
            } catch (RuntimeException e) {
                // A single malformed animation fails the whole read in this stub. GeckoLib logs
                // that animation's error and keeps reading the others.
                throw new JsonParseException("Unable to parse animation: " + entry.getKey(), e);
            }
        }
        return new BakedAnimations(animations);
    }

    private Animation bakeAnimation(String name, JsonObject animationObj, JsonDeserializationContext context) {
        double[] lastKeyframeTime = {0};
        List<BoneAnimation> boneAnimations = new ArrayList<>();

        // Only the bone channels are read here. GeckoLib also reads an animation's sound, particle
        // and instruction keyframes.
        if (animationObj.has("bones")) {
            for (Map.Entry<String, JsonElement> bone : animationObj.getAsJsonObject("bones").entrySet()) {
                JsonObject channels = bone.getValue().getAsJsonObject();
                boneAnimations.add(new BoneAnimation(bone.getKey(),
                        bakeChannel(channels.get("rotation"), true, lastKeyframeTime),
                        bakeChannel(channels.get("position"), false, lastKeyframeTime),
                        bakeChannel(channels.get("scale"), false, lastKeyframeTime)));
            }
        }
        double length = animationObj.has("animation_length")
                ? animationObj.get("animation_length").getAsDouble() * 20
                : lastKeyframeTime[0] * 20;

        return new Animation(name, length, readLoopType(animationObj.get("loop")), boneAnimations.toArray(new BoneAnimation[0]));
    }

    private static Animation.LoopType readLoopType(JsonElement loop) {
        if (loop == null || !loop.isJsonPrimitive())
            return Animation.LoopType.PLAY_ONCE;
        if (loop.getAsJsonPrimitive().isBoolean())
            return loop.getAsBoolean() ? Animation.LoopType.LOOP : Animation.LoopType.PLAY_ONCE;
        return switch (loop.getAsString()) {
            case "true", "loop" -> Animation.LoopType.LOOP;
            case "hold_on_last_frame" -> Animation.LoopType.HOLD_ON_LAST_FRAME;
            default -> Animation.LoopType.PLAY_ONCE;
        };
    }

    /**
     * A channel is a value for the whole animation (array, number or expression) or an object of
     * keyframes by time in seconds, each a value or {"pre", "post"} pair.
     */
    private static KeyframeStack<Keyframe<MathValue>> bakeChannel(JsonElement channel, boolean rotation, double[] lastKeyframeTime) {
        List<List<Keyframe<MathValue>>> axes = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());

        if (channel != null) {
            TreeMap<Double, JsonElement> frames = new TreeMap<>();
            if (channel.isJsonObject() && !isPrePost(channel.getAsJsonObject())) {
                for (Map.Entry<String, JsonElement> frame : channel.getAsJsonObject().entrySet())
                    frames.put(Double.parseDouble(frame.getKey()), frame.getValue());
            } else {
                frames.put(0d, channel);
            }

            for (int axis = 0; axis < 3; axis++) {
                double previousTime = 0;
                MathValue previousValue = null;
                for (Map.Entry<Double, JsonElement> frame : frames.entrySet()) {
                    MathValue arriving = readAxis(frame.getValue(), "pre", axis, rotation);
                    MathValue leaving = readAxis(frame.getValue(), "post", axis, rotation);
                    // Every keyframe gets linear easing in this stub. GeckoLib takes each
                    // keyframe's easing from its JSON.
                    axes.get(axis).add(new Keyframe<>((frame.getKey() - previousTime) * 20,
                            previousValue == null ? arriving : previousValue, arriving, EasingType.LINEAR));
                    previousTime = frame.getKey();
                    previousValue = leaving;
                }
            }
            lastKeyframeTime[0] = Math.max(lastKeyframeTime[0], frames.lastKey());
        }
        return new KeyframeStack<>(axes.get(0), axes.get(1), axes.get(2));
    }

    private static boolean isPrePost(JsonObject obj) {
        return obj.has("pre") || obj.has("post") || obj.has("vector");
    }

    /** One axis of a keyframe value; {@code side} picks "pre" or "post" when the keyframe has both. */
    private static MathValue readAxis(JsonElement value, String side, int axis, boolean rotation) {
        if (value.isJsonObject()) {
            JsonObject obj = value.getAsJsonObject();
            String other = side.equals("pre") ? "post" : "pre";
            value = obj.has(side) ? obj.get(side) : obj.has(other) ? obj.get(other) : obj.get("vector");
        }
        if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            value = array.get(array.size() == 1 ? 0 : axis);
        }
        MathValue parsed = MathParser.parseJson(value);
        if (!rotation)
            return parsed;

        double factor = Math.toRadians(axis == 2 ? 1 : -1);
        if (parsed instanceof Constant constant)
            return new Constant(constant.value() * factor);
        return () -> parsed.get() * factor;
    }
}
