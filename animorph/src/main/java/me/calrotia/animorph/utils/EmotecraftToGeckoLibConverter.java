/*
 * Converts an Emotecraft keyframe animation into a GeckoLib animation JSON object, reads emote
 * files through UniversalEmoteSerializer, and writes GeckoLib JSON into a folder.
 * convertToGeckoLibJson walks the enabled body parts. For each channel (rotation, position, scale)
 * it gathers the keyframe ticks with collectTicks, samples every enabled axis at those ticks with
 * sampleState, and picks the segment easing with governingEase and convertEasing. The per-tick
 * results sit in TreeMaps keyed by rounded seconds, so output stays in time order, and the
 * build*Json helpers and wrapKeyframe turn them into JSON. Bend states are gathered per target
 * bone during the walk and merged only after every bone has been emitted, because the merge checks
 * whether the target already has a rotation.
 */
package me.calrotia.animorph.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.core.util.MathHelper;

import io.github.kosmx.emotes.server.serializer.UniversalEmoteSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.common.models.EmoteData;

public class EmotecraftToGeckoLibConverter {
    /**
     * Maps Emotecraft part names to GeckoLib bone names; convertToGeckoLibJson uses getOrDefault,
     * so any part not listed keeps its own name in the output.
     */
    private static final Map<String, String> BONE_MAPPING = new HashMap<>();
    /**
     * Maps a source part to the bone that receives its bend as rotation. body and torso both
     * target body_upper, so their bends land in one list and are summed per tick.
     */
    private static final Map<String, String> BEND_BONE_MAPPING = new HashMap<>();
    /**
     * Used by roundTime; 2 means keyframe times are rounded to hundredths of a second.
     */
    private static final int DECIMAL_PLACES = 2;
    /**
     * Multiplier for position deltas of every part except body, e.g. a delta of 8 becomes 2.
     */
    private static final float SCALE = 0.25f;
    /**
     * Multiplier for body position deltas, e.g. a delta of 1 becomes 4 (or -4 on X, which is also
     * mirrored).
     */
    private static final float BODY_POSITION_SCALE = 4.0f;

    static {
        // Emotecraft -> GeckoLib
        BONE_MAPPING.put("head", "head");
        // The body part's own channels go to waist, while its bend goes to body_upper through the
        // bend mapping.
        BONE_MAPPING.put("body", "waist");
        BONE_MAPPING.put("torso", "torso");
        BONE_MAPPING.put("rightArm", "right_arm");
        BONE_MAPPING.put("leftArm", "left_arm");
        BONE_MAPPING.put("rightArm2", "right_arm2");
        BONE_MAPPING.put("leftArm2", "left_arm2");
        BONE_MAPPING.put("rightLeg", "right_leg");
        BONE_MAPPING.put("leftLeg", "left_leg");
        BONE_MAPPING.put("rightFoot", "right_foot");
        BONE_MAPPING.put("leftFoot", "left_foot");
        BONE_MAPPING.put("rightHand", "right_hand");
        BONE_MAPPING.put("leftHand", "left_hand");
        BONE_MAPPING.put("leftItem", "left_hand_item");
        BONE_MAPPING.put("rightItem", "right_hand_item");
        BONE_MAPPING.put("root", "root");

        // Bend mappings - a bone's bend keyframes become rotations of the mapped target bone
        BEND_BONE_MAPPING.put("leftArm", "left_hand");
        BEND_BONE_MAPPING.put("rightArm", "right_hand");
        BEND_BONE_MAPPING.put("leftLeg", "left_foot");
        BEND_BONE_MAPPING.put("rightLeg", "right_foot");
        BEND_BONE_MAPPING.put("body", "body_upper");
        BEND_BONE_MAPPING.put("torso", "body_upper");
    }

    /**
     * Rounds half-up to DECIMAL_PLACES: multiplier 100, so 7 ticks / 20 = 0.35 stays 0.35 and 1/3
     * becomes 0.33. Ticks divided by 20 are multiples of 0.05, so distinct integer ticks keep
     * distinct TreeMap keys.
     */
    private static float roundTime(float value) {
        float multiplier = (float) Math.pow(10, DECIMAL_PLACES);
        return Math.round(value * multiplier) / multiplier;
    }


    /**
     * Same conversion, with "animation" as the name used when extraData carries no usable name.
     */
    public static JsonObject convertToGeckoLibJson(KeyframeAnimation emoteAnim) {
        return convertToGeckoLibJson(emoteAnim, "animation");
    }

    /**
     * Returns null for a null animation; otherwise builds {format_version, animations: {name:
     * {loop, loop_start?, animation_length, bones}}}, with bones holding rotation, position and
     * scale maps keyed by time strings.
     */
    public static JsonObject convertToGeckoLibJson(KeyframeAnimation emoteAnim, String fallbackAnimationName) {
        if (emoteAnim == null)
            return null;

        JsonObject animationFile = new JsonObject();
        animationFile.addProperty("format_version", "1.8.0");

        JsonObject animations = new JsonObject();
        JsonObject animation = new JsonObject();

        // Animation properties
        boolean loop = emoteAnim.isInfinite;
        // GeckoLib's loop flag is taken directly from isInfinite; returnToTick only affects
        // loop_start.
        animation.addProperty("loop", loop);

        // Use internal returnToTick as loop_start if animation loops
        if (emoteAnim.returnToTick > 0) {
            // Ticks become seconds at 20 per tick-second, e.g. returnToTick 30 gives 1.5. A
            // returnToTick of 0 or less writes no loop_start.
            animation.addProperty("loop_start", roundTime(emoteAnim.returnToTick / 20.0f));
        }

        // Length in seconds, e.g. 50 ticks give 2.5.
        animation.addProperty("animation_length", roundTime(emoteAnim.getLength() / 20.0f));

        // Get optional angle units from extra data
        boolean useDegrees = false;
        // The value under "degrees" is cast and unboxed, so it must be a non-null Boolean; when
        // absent, rotations are treated as radians.
        if (emoteAnim.extraData != null && emoteAnim.extraData.containsKey("degrees")) {
            useDegrees = (boolean) emoteAnim.extraData.get("degrees");
        }

        // Bones
        JsonObject bones = new JsonObject();

        // Collect bend keyframes separately to merge them later
        Map<String, List<KeyframeAnimation.StateCollection>> bendSources = new LinkedHashMap<>();

        // Order of this walk sets the order of bend sources in each bendSources list, which is the
        // order governingEase searches them in.
        for (Map.Entry<String, KeyframeAnimation.StateCollection> entry : emoteAnim.getBodyParts().entrySet()) {
            String emoteBoneName = entry.getKey();
            KeyframeAnimation.StateCollection stateCollection = entry.getValue();

            // A disabled part is skipped entirely, including any bend it carries.
            if (!stateCollection.isEnabled())
                continue;

            // Output bone name; several parts can be listed under different names, but a name
            // reaching bones.add twice would replace the earlier entry.
            String geckoBoneName = BONE_MAPPING.getOrDefault(emoteBoneName, emoteBoneName);
            JsonObject boneData = new JsonObject();

            // Rotations
            JsonObject rotation = buildRotationKeyframes(stateCollection, useDegrees, emoteBoneName, emoteAnim);
            // A channel without keyframes on any enabled axis yields an empty object and is left
            // out rather than written as {}.
            if (!rotation.isEmpty()) {
                boneData.add("rotation", rotation);
            }

            // Positions
            JsonObject position = buildPositionKeyframes(stateCollection, emoteBoneName, emoteAnim);
            if (!position.isEmpty()) {
                boneData.add("position", position);
            }

            // Scales
            if (stateCollection.isScalable) {
                // buildScaleKeyframes checks isScalable again, so this outer test only avoids the
                // call.
                JsonObject scale = buildScaleKeyframes(stateCollection, emoteAnim);
                if (!scale.isEmpty()) {
                    boneData.add("scale", scale);
                }
            }

            // Bones with no channel are not written, which lets the bend merge below create the
            // bone itself.
            if (!boneData.isEmpty()) {
                bones.add(geckoBoneName, boneData);
            }

            // Collect bend from this bone to be merged later
            if (BEND_BONE_MAPPING.containsKey(emoteBoneName) &&
                    stateCollection.bend != null && stateCollection.bend.isEnabled()) {
                // Bend is gathered here but built later, so all sources for one target (body and
                // torso) can be combined into a single rotation map.
                String targetBone = BEND_BONE_MAPPING.get(emoteBoneName);
                // computeIfAbsent creates the list on first use; a second source for the same
                // target is appended after the first.
                bendSources.computeIfAbsent(targetBone, k -> new ArrayList<>()).add(stateCollection);
            }
        }

        // Add bend keyframes to target bones
        for (Map.Entry<String, List<KeyframeAnimation.StateCollection>> entry : bendSources.entrySet()) {
            // Target bone name as written to the output, e.g. left_hand for leftArm's bend.
            String targetBone = entry.getKey();
            List<KeyframeAnimation.StateCollection> sources = entry.getValue();

            // Empty when none of the sources has a bend keyframe, in which case nothing is added
            // for this target.
            JsonObject bendRotation = buildBendRotationKeyframes(sources, useDegrees, emoteAnim);
            if (bendRotation.isEmpty())
                continue;

            // The target may already exist from a directly mapped part, e.g. leftHand maps to
            // left_hand, which is also leftArm's bend target.
            if (bones.has(targetBone)) {
                JsonObject existingBone = bones.getAsJsonObject(targetBone);
                // Only add bend if no rotation was already defined
                if (!existingBone.has("rotation")) {
                    // An existing rotation wins: if leftHand already had rotation keyframes,
                    // leftArm's bend is dropped; if it only had position, the bend becomes its
                    // rotation.
                    existingBone.add("rotation", bendRotation);
                }
            } else {
                // Target had no channels of its own, so a bone holding only the bend rotation is
                // created.
                JsonObject newBone = new JsonObject();
                newBone.add("rotation", bendRotation);
                bones.add(targetBone, newBone);
            }
        }

        animation.add("bones", bones);
        // Only one animation is written per file, under the name from extraData or the fallback.
        animations.add(animationName(emoteAnim, fallbackAnimationName), animation);
        animationFile.add("animations", animations);

        return animationFile;
    }

    /**
     * Uses extraData "name" when it is a non-blank String, lowercased with Locale.ROOT and with
     * double quotes removed, e.g. My "Wave" becomes my wave; anything else, including a missing
     * map, yields the fallback.
     */
    private static String animationName(KeyframeAnimation emoteAnim, String fallbackAnimationName) {
        Object value = emoteAnim.extraData != null ? emoteAnim.extraData.get("name") : null;
        if (!(value instanceof String name) || name.isBlank())
            return fallbackAnimationName;
        return name.toLowerCase(Locale.ROOT).replace("\"", "");
    }

    /**
     * Samples a state's value at the given tick, interpolating between the
     * surrounding keyframes with the governing easing.
     */
    private static float sampleState(KeyframeAnimation.StateCollection.State state, int tick, KeyframeAnimation emoteAnim) {
        // A disabled or keyframe-less state yields its resting value, and a null state yields 0,
        // so callers can sample any axis without checks.
        if (state == null || !state.isEnabled() || state.getKeyFrames().isEmpty()) {
            return state != null ? state.defaultValue : 0f;
        }
        List<KeyframeAnimation.KeyFrame> keyFrames = state.getKeyFrames();
        // The code treats pos as the index of the keyframe at or before tick, with a negative
        // value meaning tick comes before every keyframe.
        int pos = state.findAtTick(tick);
        if (pos >= 0 && keyFrames.get(pos).tick == tick) {
            return keyFrames.get(pos).value;
        }
        // Past the last keyframe the value holds at the last keyframe's value.
        if (pos + 1 >= keyFrames.size()) {
            return keyFrames.get(keyFrames.size() - 1).value;
        }
        float start;
        float lastValue;
        Ease ease;
        Float easingArg;
        KeyframeAnimation.KeyFrame nextFrame = keyFrames.get(pos + 1);
        // Between two keyframes: with isEasingBefore the arriving keyframe's easing and argument
        // drive the segment, otherwise the departing one's.
        if (pos >= 0) {
            KeyframeAnimation.KeyFrame lastFrame = keyFrames.get(pos);
            start = lastFrame.tick;
            lastValue = lastFrame.value;
            ease = emoteAnim.isEasingBefore ? nextFrame.ease : lastFrame.ease;
            easingArg = (emoteAnim.isEasingBefore ? nextFrame : lastFrame).easingArg;
        } else {
            // Before the first keyframe, the segment starts at the resting value at the earlier of
            // beginTick and the first keyframe, eased with INOUTSINE unless isEasingBefore hands
            // control to the first keyframe.
            start = Math.min(emoteAnim.beginTick, nextFrame.tick);
            lastValue = state.defaultValue;
            ease = emoteAnim.isEasingBefore ? nextFrame.ease : Ease.INOUTSINE;
            easingArg = emoteAnim.isEasingBefore ? nextFrame.easingArg : null;
        }
        // Covers a zero-length segment, e.g. the first keyframe at or before beginTick or two
        // keyframes on one tick, which would otherwise divide by zero.
        if (nextFrame.tick <= start) {
            return nextFrame.value;
        }
        // Fraction of the way through the segment, e.g. start 10, next keyframe 20, tick 15 gives
        // 0.5; the easing reshapes it before it blends lastValue toward the next value.
        float delta = (tick - start) / (nextFrame.tick - start);
        return MathHelper.lerp(ease.invoke(delta, easingArg), lastValue, nextFrame.value);
    }

    /** Keyframe ticks of the given states, plus the animation's begin tick if it comes earlier. */
    private static TreeSet<Integer> collectTicks(KeyframeAnimation emoteAnim, KeyframeAnimation.StateCollection.State... states) {
        // Sorted and duplicate-free, so keyframes on the same tick in several axes produce one
        // output keyframe.
        TreeSet<Integer> ticks = new TreeSet<>();
        for (KeyframeAnimation.StateCollection.State state : states) {
            // Null or disabled states add no ticks, so a channel whose axes are all disabled
            // produces no keyframes.
            if (state == null || !state.isEnabled()) continue;
            for (KeyframeAnimation.KeyFrame kf : state.getKeyFrames()) ticks.add(kf.tick);
        }
        // Adds beginTick when it precedes every keyframe so the resting pose is written there,
        // e.g. keyframes at 10 and 20 with beginTick 0 give {0, 10, 20}. An empty set stays empty.
        if (!ticks.isEmpty() && ticks.first() > emoteAnim.beginTick) ticks.add(emoteAnim.beginTick);
        return ticks;
    }

    /**
     * The easing of the segment arriving at the given tick. With easingBefore the
     * keyframe at that tick governs; otherwise the keyframe before it does.
     */
    private static GeckoEasing governingEase(KeyframeAnimation emoteAnim, int tick, KeyframeAnimation.StateCollection.State... states) {
        // The first state, in argument order, with a keyframe exactly at tick decides; ticks with
        // no exact keyframe, such as an added beginTick, fall through to LINEAR.
        for (KeyframeAnimation.StateCollection.State state : states) {
            if (state == null || !state.isEnabled() || state.getKeyFrames().isEmpty()) continue;
            List<KeyframeAnimation.KeyFrame> keyFrames = state.getKeyFrames();
            int pos = state.findAtTick(tick);

            // Exact keyframe hit; the easing is read either from this keyframe or from the one
            // before it.
            if (pos >= 0 && keyFrames.get(pos).tick == tick) {
                if (emoteAnim.isEasingBefore) {
                    KeyframeAnimation.KeyFrame kf = keyFrames.get(pos);
                    return convertEasing(kf.ease, kf.easingArg);
                }
                // Walk back to the FIRST keyframe of this tick
                while (pos > 0 && keyFrames.get(pos - 1).tick == tick) pos--;
                // No earlier keyframe exists, so the segment arriving here is the one from the
                // resting value, which sampleState also eases with INOUTSINE.
                if (pos == 0) {
                    // Start of the animation: eases in with INOUTSINE
                    return convertEasing(Ease.INOUTSINE, null);
                }
                // Without easingBefore, the previous keyframe's easing shapes the segment that
                // ends at this tick.
                KeyframeAnimation.KeyFrame before = keyFrames.get(pos - 1);
                return convertEasing(before.ease, before.easingArg);
            }
        }
        return GeckoEasing.LINEAR;
    }

    /**
     * Example: 1.5708 radians become about 90 degrees, while with useDegrees 90 passes through
     * unchanged.
     */
    private static float toDegreesIfNeeded(float value, boolean useDegrees) {
        // Rotations are in radians unless the animation is marked as using degrees;
        // GeckoLib expects degrees.
        return useDegrees ? value : (float) Math.toDegrees(value);
    }

    /**
     * For each collected tick, samples each enabled axis, converts to degrees, and attaches one
     * easing shared by all three axes; disabled axes stay 0.
     */
    private static JsonObject buildRotationKeyframes(
            KeyframeAnimation.StateCollection state,
            boolean useDegrees,
            String boneName,
            KeyframeAnimation emoteAnim) {
        Map<Float, RotationData> rotationMap = new TreeMap<>();
        // For the body part, pitch and yaw are negated but roll is not.
        boolean negateBodyRotation = boneName.equals("body");

        // Every keyframe tick of any axis becomes a GeckoLib keyframe, with the
        // easing that governs the segment arriving at that tick.
        for (int tick : collectTicks(emoteAnim, state.pitch, state.yaw, state.roll)) {
            // Fresh per tick; the TreeMap keeps it under its rounded time.
            RotationData data = new RotationData();

            if (state.pitch.isEnabled()) {
                float x = toDegreesIfNeeded(sampleState(state.pitch, tick, emoteAnim), useDegrees);
                data.x = negateBodyRotation ? -x : x;
            }

            if (state.yaw.isEnabled()) {
                float y = toDegreesIfNeeded(sampleState(state.yaw, tick, emoteAnim), useDegrees);
                data.y = negateBodyRotation ? -y : y;
            }

            if (state.roll.isEnabled()) {
                data.z = toDegreesIfNeeded(sampleState(state.roll, tick, emoteAnim), useDegrees);
            }

            // One easing per keyframe covers all three axes, taken from the first axis that has a
            // keyframe at this tick.
            data.setEasing(governingEase(emoteAnim, tick, state.pitch, state.yaw, state.roll));

            // Tick 30 is stored under 1.5 seconds; TreeMap ordering makes the JSON keys ascend in
            // time.
            rotationMap.put(roundTime(tick / 20f), data);
        }

        return buildRotationJson(rotationMap, boneName);
    }

    /**
     * Example: body X delta 2 becomes -8; any other part's X delta 8 becomes 2.
     */
    private static float transformPositionX(String emoteBone, float x) {
        // Body: mirrored and scaled up; other bones: scaled down.
        return emoteBone.equals("body")
                ? -x * BODY_POSITION_SCALE
                : x * SCALE;
    }

    /**
     * Example: body Y delta 1 becomes 4; any other part's Y delta 4 becomes -1.
     */
    private static float transformPositionY(String emoteBone, float y) {
        // Body: scaled up; other bones: flipped and scaled down.
        return emoteBone.equals("body")
                ? y * BODY_POSITION_SCALE
                : -y * SCALE;
    }

    /**
     * Example: body Z delta 1 becomes 4; any other part's Z delta 4 becomes 1.
     */
    private static float transformPositionZ(String emoteBone, float z) {
        // Body: scaled up; other bones: scaled down.
        return emoteBone.equals("body")
                ? z * BODY_POSITION_SCALE
                : z * SCALE;
    }

    /** Position delta of an axis from the state's resting value. */
    private static float positionDelta(KeyframeAnimation.StateCollection.State state, int tick, KeyframeAnimation emoteAnim) {
        // sampled value minus the resting value
        return sampleState(state, tick, emoteAnim) - state.defaultValue;
    }

    /**
     * Same tick and easing scheme as rotation, but it writes offsets from each axis's resting
     * value, mapped through the per-axis transforms; disabled axes stay 0.
     */
    private static JsonObject buildPositionKeyframes(
            KeyframeAnimation.StateCollection state,
            String emoteBone,
            KeyframeAnimation emoteAnim) {

        Map<Float, PositionData> positionMap = new TreeMap<>();

        // Ticks come from x, y and z together, so an axis is sampled even at ticks where only
        // another axis has a keyframe.
        for (int tick : collectTicks(emoteAnim, state.x, state.y, state.z)) {
            PositionData data = new PositionData();

            if (state.x.isEnabled()) {
                data.x = transformPositionX(emoteBone, positionDelta(state.x, tick, emoteAnim));
            }

            if (state.y.isEnabled()) {
                data.y = transformPositionY(emoteBone, positionDelta(state.y, tick, emoteAnim));
            }

            if (state.z.isEnabled()) {
                data.z = transformPositionZ(emoteBone, positionDelta(state.z, tick, emoteAnim));
            }

            // Easing shared across the three position axes for this tick.
            data.setEasing(governingEase(emoteAnim, tick, state.x, state.y, state.z));

            positionMap.put(roundTime(tick / 20f), data);
        }

        return buildPositionJson(positionMap);
    }

    /**
     * Unlike position, scale values are written as sampled, not as offsets from the resting value;
     * disabled or null axes keep ScaleData's default 1.0.
     */
    private static JsonObject buildScaleKeyframes(
            KeyframeAnimation.StateCollection state,
            KeyframeAnimation emoteAnim) {

        if (!state.isScalable) {
            return new JsonObject();
        }

        Map<Float, ScaleData> scaleMap = new TreeMap<>();

        for (int tick : collectTicks(emoteAnim, state.scaleX, state.scaleY, state.scaleZ)) {
            ScaleData data = new ScaleData();

            // The scale states are null-checked here, while the rotation and position builders use
            // their states directly.
            if (state.scaleX != null && state.scaleX.isEnabled()) {
                data.x = sampleState(state.scaleX, tick, emoteAnim);
            }

            if (state.scaleY != null && state.scaleY.isEnabled()) {
                data.y = sampleState(state.scaleY, tick, emoteAnim);
            }

            if (state.scaleZ != null && state.scaleZ.isEnabled()) {
                data.z = sampleState(state.scaleZ, tick, emoteAnim);
            }

            // governingEase also skips null states, so a partly null scale set still gets an
            // easing.
            data.setEasing(governingEase(emoteAnim, tick, state.scaleX, state.scaleY, state.scaleZ));

            scaleMap.put(roundTime(tick / 20f), data);
        }

        return buildScaleJson(scaleMap);
    }

    /**
     * Builds one rotation map for a target bone from several bend sources: ticks are the union of
     * all sources' bend keyframes, and at each tick every source adds its bend to the axis chosen
     * by its bendDirection.
     */
    private static JsonObject buildBendRotationKeyframes(
            List<KeyframeAnimation.StateCollection> sources,
            boolean useDegrees,
            KeyframeAnimation emoteAnim) {

        Map<Float, RotationData> rotationMap = new TreeMap<>();

        // Collect bend keyframes from all sources
        TreeSet<Integer> ticks = new TreeSet<>();
        for (KeyframeAnimation.StateCollection source : sources) {
            // collectTicks runs per source, so each source can add beginTick before its own first
            // keyframe.
            ticks.addAll(collectTicks(emoteAnim, source.bend));
        }

        // Every source reached this point with a non-null, enabled bend, so this array feeds
        // governingEase the same states that are sampled below.
        KeyframeAnimation.StateCollection.State[] bendStates = sources.stream()
                .map(source -> source.bend)
                .toArray(KeyframeAnimation.StateCollection.State[]::new);

        for (int tick : ticks) {
            RotationData data = new RotationData();

            for (KeyframeAnimation.StateCollection source : sources) {
                if (source.bend == null || !source.bend.isEnabled()) continue;

                float bendValue = toDegreesIfNeeded(sampleState(source.bend, tick, emoteAnim), useDegrees);

                // Direction: 0 = X, 1 = Y, 2 = Z
                int direction = 0;
                if (source.bendDirection != null && source.bendDirection.isEnabled()) {
                    // Direction is sampled like any other state and rounded, e.g. 0.6 becomes 1
                    // (Y).
                    direction = Math.round(sampleState(source.bendDirection, tick, emoteAnim));
                }

                // Contributions add up, e.g. a body bend of 30 and a torso bend of 10 both on X
                // give 40; a direction outside 0 to 2 matches no case and contributes nothing.
                switch (direction) {
                    case 0 -> data.x += bendValue;
                    case 1 -> data.y += bendValue;
                    case 2 -> data.z += bendValue;
                }
            }

            // Easing comes from the first source with a bend keyframe exactly at this tick.
            data.setEasing(governingEase(emoteAnim, tick, bendStates));

            rotationMap.put(roundTime(tick / 20f), data);
        }
        // Gets the same serialization as ordinary rotation.
        return buildRotationJson(rotationMap, "bend");
    }

    /**
     * One JSON entry per time, keyed by formatTimeKey, with each vector value passed through
     * formatVectorValue and wrapKeyframe.
     */
    private static JsonObject buildRotationJson(Map<Float, RotationData> rotationMap, String boneName) {
        JsonObject rotation = new JsonObject();

        for (Map.Entry<Float, RotationData> entry : rotationMap.entrySet()) {
            // Example: key 1.5 becomes "1.5", key 2.0 becomes "2".
            String timeKey = formatTimeKey(entry.getKey());
            RotationData rd = entry.getValue();

            JsonArray vector = new JsonArray();
            vector.add(formatVectorValue(rd.x));
            vector.add(formatVectorValue(rd.y));
            vector.add(formatVectorValue(rd.z));

            rotation.add(timeKey, wrapKeyframe(vector, rd.easing, rd.easingArg));
        }

        return rotation;
    }

    private static JsonObject buildPositionJson(Map<Float, PositionData> positionMap) {
        JsonObject position = new JsonObject();

        for (Map.Entry<Float, PositionData> entry : positionMap.entrySet()) {
            String timeKey = formatTimeKey(entry.getKey());
            PositionData v = entry.getValue();

            // Normalize near-zero values to exact 0
            if (Math.abs(v.x) < 0.000001) v.x = 0;
            // Zeroing happens on the map's own PositionData, before formatting.
            if (Math.abs(v.y) < 0.000001) v.y = 0;
            if (Math.abs(v.z) < 0.000001) v.z = 0;

            JsonArray vector = new JsonArray();
            vector.add(formatVectorValue(v.x));
            vector.add(formatVectorValue(v.y));
            vector.add(formatVectorValue(v.z));

            position.add(timeKey, wrapKeyframe(vector, v.easing, v.easingArg));
        }

        return position;
    }

    private static JsonObject buildScaleJson(Map<Float, ScaleData> scaleMap) {
        JsonObject scale = new JsonObject();

        for (Map.Entry<Float, ScaleData> entry : scaleMap.entrySet()) {
            String timeKey = formatTimeKey(entry.getKey());
            ScaleData sd = entry.getValue();

            JsonArray vector = new JsonArray();
            vector.add(formatVectorValue(sd.x));
            vector.add(formatVectorValue(sd.y));
            vector.add(formatVectorValue(sd.z));

            scale.add(timeKey, wrapKeyframe(vector, sd.easing, sd.easingArg));
        }

        return scale;
    }

    /**
     * A linear keyframe is written as the bare [x, y, z] array. Any other easing becomes an object
     * with vector, easing and, when an argument exists, a one-element easingArgs array, e.g. step
     * with argument 2.
     */
    private static JsonElement wrapKeyframe(JsonArray vector, String easing, Float easingArg) {
        // Simple format for linear
        if (easing.equals("linear")) {
            // Every RotationData, PositionData and ScaleData starts with "linear", so keyframes
            // never given another easing take this form.
            return vector;
        }

        // Complex format for non-linear easing
        JsonObject keyframeData = new JsonObject();
        keyframeData.add("vector", vector);
        keyframeData.addProperty("easing", easing);

        if (easingArg != null) {
            JsonArray easingArgs = new JsonArray();
            easingArgs.add(easingArg);
            keyframeData.add("easingArgs", easingArgs);
        }

        return keyframeData;
    }

    /** A GeckoLib easing with its optional argument (step count, etc.). */
    private static final class GeckoEasing {
        /**
         * Shared instance returned for unknown, missing or non-keyframe easings.
         */
        static final GeckoEasing LINEAR = new GeckoEasing("linear", null);
        final String name;
        final Float arg;

        GeckoEasing(String name, Float arg) {
            this.name = name;
            this.arg = arg;
        }
    }

    /**
     * Null yields linear. CONSTANT becomes step with argument 1, STEP becomes step with its
     * argument or 2, CATMULLROM becomes catmullrom without an argument, and the rest map by
     * lowercase name to easeIn/Out/InOut names, carrying the argument through.
     */
    private static GeckoEasing convertEasing(Ease emoteEasing, Float easingArg) {
        if (emoteEasing == null) {
            return GeckoEasing.LINEAR;
        }

        return switch (emoteEasing) {
            case CONSTANT -> new GeckoEasing("step", 1f);
            case STEP -> new GeckoEasing("step", easingArg != null ? easingArg : 2f);
            case CATMULLROM -> new GeckoEasing("catmullrom", null);
            default -> {
                // Locale.US keeps the lowercasing independent of the default locale, so the names
                // match the case labels.
                String easingName = switch (emoteEasing.name().toLowerCase(Locale.US)) {
                    case "linear" -> "linear";

                    case "insine" -> "easeInSine";
                    case "outsine" -> "easeOutSine";
                    case "inoutsine" -> "easeInOutSine";

                    case "inquad" -> "easeInQuad";
                    case "outquad" -> "easeOutQuad";
                    case "inoutquad" -> "easeInOutQuad";

                    case "incubic" -> "easeInCubic";
                    case "outcubic" -> "easeOutCubic";
                    case "inoutcubic" -> "easeInOutCubic";

                    case "inquart" -> "easeInQuart";
                    case "outquart" -> "easeOutQuart";
                    case "inoutquart" -> "easeInOutQuart";

                    case "inquint" -> "easeInQuint";
                    case "outquint" -> "easeOutQuint";
                    case "inoutquint" -> "easeInOutQuint";

                    case "inexpo" -> "easeInExpo";
                    case "outexpo" -> "easeOutExpo";
                    case "inoutexpo" -> "easeInOutExpo";

                    case "incirc" -> "easeInCirc";
                    case "outcirc" -> "easeOutCirc";
                    case "inoutcirc" -> "easeInOutCirc";

                    case "inback" -> "easeInBack";
                    case "outback" -> "easeOutBack";
                    case "inoutback" -> "easeInOutBack";

                    case "inelastic" -> "easeInElastic";
                    case "outelastic" -> "easeOutElastic";
                    case "inoutelastic" -> "easeInOutElastic";

                    case "inbounce" -> "easeInBounce";
                    case "outbounce" -> "easeOutBounce";
                    case "inoutbounce" -> "easeInOutBounce";

                    // An Ease constant not listed above is logged and written as linear rather
                    // than failing the conversion.
                    default -> {
                        AnimorphCommon.LOGGER.warn("Unknown easing: {}", emoteEasing.name());
                        yield "linear";
                    }
                };
                yield new GeckoEasing(easingName, easingArg);
            }
        };
    }

    /**
     * Per-time rotation in output units; axes not written by the builder stay 0, and easing stays
     * linear until setEasing is called.
     */
    private static class RotationData {
        float x = 0, y = 0, z = 0;
        String easing = "linear";
        Float easingArg = null;

        /**
         * Copies both name and argument, so a later keyframe cannot inherit another's argument.
         */
        void setEasing(GeckoEasing geckoEasing) {
            this.easing = geckoEasing.name;
            this.easingArg = geckoEasing.arg;
        }
    }

    /**
     * Per-time position offset; buildPositionJson may zero its axes in place before output.
     */
    private static class PositionData {
        float x = 0, y = 0, z = 0;
        String easing = "linear";
        Float easingArg = null;

        void setEasing(GeckoEasing geckoEasing) {
            this.easing = geckoEasing.name;
            this.easingArg = geckoEasing.arg;
        }
    }

    /**
     * Defaults of 1.0 mean a disabled scale axis is written as unscaled rather than collapsed to
     * 0.
     */
    private static class ScaleData {
        float x = 1.0f, y = 1.0f, z = 1.0f;
        String easing = "linear";
        Float easingArg = null;

        void setEasing(GeckoEasing geckoEasing) {
            this.easing = geckoEasing.name;
            this.easingArg = geckoEasing.arg;
        }
    }

    /**
     * Reads the file with UniversalEmoteSerializer, takes the first animation it yields and hands
     * it to apply. Any exception from opening, parsing or the callback is logged with the file
     * name and turns into null.
     */
    public static String loadEmoteCraftFiles(File file, Function<KeyframeAnimation, String> apply) {
        try (InputStream stream = new FileInputStream(file)) {
            KeyframeAnimation anim = UniversalEmoteSerializer
                    .readData(stream, file.getName())
                    .getFirst();

            // The stream stays open until apply returns, because try-with-resources closes it only
            // after this line.
            return apply.apply(anim);

        } catch (Exception e) {
            AnimorphCommon.LOGGER.error("Failed to load Emotecraft file: {}", file.getName(), e);
            return null;
        }
    }

    /**
     * Fallback name is the file name without its last extension, lowercased, e.g. Wave.emotecraft
     * gives wave; a name whose only dot is first, such as .hidden, is kept whole.
     */
    public static String loadAndGetEmoteCraftFiles(File file) {
        String fileName = file.getName();
        int extIndex = fileName.lastIndexOf('.');
        String fallbackAnimationName = (extIndex > 0 ? fileName.substring(0, extIndex) : fileName)
                .toLowerCase(Locale.ROOT);

        return loadEmoteCraftFiles(file, keyframeAnimation -> {
            JsonObject json = convertToGeckoLibJson(keyframeAnimation, fallbackAnimationName);
            // Produces compact single-line JSON; a null conversion result passes through as null.
            return json != null ? json.toString() : null;
        });
    }

    /**
     * Writes animationContent pretty-printed to <id with spaces as underscores>.animation.json in
     * folder, e.g. happy dance gives happy_dance.animation.json. Returns false on a bad id,
     * content that is not a JSON object, or an I/O error.
     */
    public static boolean saveGeckoLibAnimation(EmoteData emoteData, File folder) {
        String fileName = emoteData.animationId().replace(" ", "_") + ".animation.json";

        try {
            // getAsJsonObject throws IllegalStateException for a non-object JSON value, which the
            // catch below turns into false.
            JsonObject jsonObject = JsonParser.parseString(emoteData.animationContent()).getAsJsonObject();

            File file = new File(folder, fileName);

            // An id such as ../x resolves outside folder and is refused before anything is
            // created.
            if (!isInsideFolder(folder, file)) {
                AnimorphCommon.LOGGER.error("Invalid GeckoLib animation id: {}", emoteData.animationId());
                return false;
            }

            // FileWriter also creates the file, so this only makes creation explicit; any existing
            // content is replaced when the writer opens.
            if (!file.exists()) {
                file.createNewFile();
            }

            try (FileWriter writter = new FileWriter(file)) {
                // HTML escaping is disabled, so characters such as < and = stay literal instead of
                // becoming unicode escapes.
                Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
                gson.toJson(jsonObject, writter);
            }

        } catch (IOException | JsonParseException | IllegalStateException e) {
            // The id is logged with the exception, and false tells the caller nothing was written.
            AnimorphCommon.LOGGER.error("Failed to save GeckoLib animation: {}", emoteData.animationId(), e);
            return false;
        }
        return true;
    }

    /**
     * Canonical paths resolve .. and symbolic links first. Path.startsWith compares whole name
     * elements, so /a/bc is not counted as inside /a/b.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
    }

    private static String formatTimeKey(float time) {
        // Format with 2 decimal places, then we trim trailing zeros
        String str = String.format(Locale.US, "%.2f", time);
        // Trim trailing zeros and a trailing decimal point
        int end = str.length();
        while (end > 0 && str.charAt(end - 1) == '0') end--;
        // Zero trimming stops at the decimal point, so integer digits survive: "10.00" becomes
        // "10." and then "10", and "0.00" becomes "0".
        if (end > 0 && str.charAt(end - 1) == '.') end--;
        return str.substring(0, end);
    }

    /**
     * Formats a value for JSON vector output.
     * Near-integers become integers; otherwise up to 5 decimal places are kept.
     */
    private static Number formatVectorValue(float value) {
        // Values within 1e-5 of an integer are written as that integer, e.g. 89.999997 becomes 90,
        // which also turns -0.0 into 0.
        if (Math.abs(value - Math.round(value)) < 1e-5f) {
            return Math.round(value);
        }

        // 5 decimal places, trailing zeros trimmed
        String str = String.format(Locale.US, "%.5f", value);
        // Same trimming as formatTimeKey, e.g. "12.50000" becomes "12.5".
        int end = str.length();
        while (end > 0 && str.charAt(end - 1) == '0') end--;
        if (end > 0 && str.charAt(end - 1) == '.') end--;
        str = str.substring(0, end);

        // Return int if no decimal part remains
        if (!str.contains(".")) {
            // Guard for the case where trimming leaves no decimal point, so the result is still an
            // Integer rather than a Double.
            return Integer.parseInt(str);
        }

        // Example: 12.345678 formats to "12.34568" and is returned as the Double 12.34568.
        return Double.parseDouble(str);
    }
}
