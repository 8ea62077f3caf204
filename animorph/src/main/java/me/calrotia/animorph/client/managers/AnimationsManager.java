/*
 * Keeps three in-memory registries keyed by string id: baked Geckolib animation sets, bedrock
 * animator controller sets and the mod's own native controllers. Animation JSON text is parsed
 * through Geckolib's keyframe Gson, taking only its "animations" object. Controller JSON is parsed
 * through a lenient local Gson that uses the mod's controller adapter. Native controllers are
 * either fixed built-in types, created fresh with a transition time, or fall back to instances
 * registered by id. Lookups return null when an id is unknown, and a null inner name selects the
 * first entry of the stored set.
 */
package me.calrotia.animorph.client.managers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import me.calrotia.animorph.client.adapters.AnimatorControllerAdapter;
import me.calrotia.animorph.client.api.AnimorphController;
import me.calrotia.animorph.client.controllers.ArmAnimController;
import me.calrotia.animorph.client.controllers.ArmsAnimController;
import me.calrotia.animorph.client.controllers.CustomAnimationController;
import me.calrotia.animorph.client.controllers.EmoteAnimController;
import me.calrotia.animorph.client.controllers.ExtendedPoseAnimController;
import me.calrotia.animorph.client.controllers.FpEmoteAnimController;
import me.calrotia.animorph.client.controllers.IdleAnimController;
import me.calrotia.animorph.client.controllers.MountPoseAnimController;
import me.calrotia.animorph.client.controllers.SimplePoseAnimController;
import me.calrotia.animorph.client.controllers.TurnOverlayAnimController;
import me.calrotia.animorph.client.controllers.VoiceAnimController;
import me.calrotia.animorph.client.models.controllers.AnimatorController;
import me.calrotia.animorph.client.models.controllers.AnimatorControllers;
import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.common.models.AnimationControllerData;

import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.HumanoidArm;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.loading.json.typeadapter.KeyFramesAdapter;
import software.bernie.geckolib.loading.object.BakedAnimations;

public class AnimationsManager {
    /**
     * Animation sets by id; emotes and regular animations share this map, so an emote id can
     * replace an animation id and the other way round.
     */
    private final Map<String, BakedAnimations> animations;
    private final Map<String, AnimatorControllers> controllers;
    /**
     * Prefilled by load() with one default-transition instance per built-in id; later
     * registrations can add or replace entries.
     */
    private final Map<String, AnimorphController> nativeControllers;

    /**
     * Lenient parsing lets loosely formed bedrock JSON through; the registered adapter turns the
     * whole controller document into an AnimatorControllers value.
     */
    private final Gson GSON = new GsonBuilder()
            .setLenient()
            .registerTypeAdapter(AnimatorControllers.class, new AnimatorControllerAdapter())
            .create();

    public AnimationsManager() {
        this.animations = new HashMap<>();
        this.controllers = new HashMap<>();
        this.nativeControllers = new HashMap<>();
        // Runs last so every map exists before load() fills the native registry.
        this.load();
    }

    private void load() {
        nativeControllers.put("idle", new IdleAnimController());
        nativeControllers.put("simple_pose", new SimplePoseAnimController());
        nativeControllers.put("extended_pose", new ExtendedPoseAnimController());
        nativeControllers.put("turn_overlay", new TurnOverlayAnimController());
        nativeControllers.put("mount_pose", new MountPoseAnimController());
        nativeControllers.put("emote", new EmoteAnimController());
        nativeControllers.put("fp_emote", new FpEmoteAnimController());
        nativeControllers.put("arm_right", new ArmAnimController(HumanoidArm.RIGHT, false));
        nativeControllers.put("arm_left", new ArmAnimController(HumanoidArm.LEFT, false));
        nativeControllers.put("fp_arm_right", new ArmAnimController(HumanoidArm.RIGHT, true));
        nativeControllers.put("fp_arm_left", new ArmAnimController(HumanoidArm.LEFT, true));
        nativeControllers.put("arms", new ArmsAnimController(false));
        nativeControllers.put("fp_arms", new ArmsAnimController(true));
        nativeControllers.put("voice", new VoiceAnimController());
    }

    /**
     * Registers a Geckolib animation from its id and the animation object (the bedrock animation file content).
     *
     * @param animationId     Geckolib animation id
     * @param animationObject Geckolib animation object (null or empty will delete animation)
     */
    public void registerAnimation(String animationId, String animationObject) {
        // Removal path: a null or empty payload drops any set already stored under the id instead
        // of parsing.
        if (animationObject == null || animationObject.isEmpty()) {
            this.animations.remove(animationId);
            return;
        }

        JsonObject jsonObject = JsonParser.parseString(animationObject).getAsJsonObject();
        // Only the top-level "animations" member is parsed; any other keys in the bedrock file are
        // ignored here.
        BakedAnimations animations = KeyFramesAdapter.GEO_GSON.fromJson(GsonHelper.getAsJsonObject(jsonObject, "animations"), BakedAnimations.class);
        // A null result is logged and skipped, so the previous entry under the id, if any, stays
        // in place.
        if (animations == null) {
            AnimorphCommon.LOGGER.warn("Animation incompatible in : {}", animationId);
            return;
        }

        this.registerAnimation(animationId, animations);
    }

    /**
     * Registers a Geckolib animation from its id and the emote animation object (the bedrock animation file content of the emote).
     *
     * @param emoteId         Geckolib animation id
     * @param animationObject Geckolib animation object (null or empty will delete animation)
     */
    public void addEmoteAnimation(String emoteId, String animationObject) {
        // Same removal rule as registerAnimation: a null or empty payload drops the stored set.
        if (animationObject == null || animationObject.isEmpty()) {
            this.animations.remove(emoteId);
            return;
        }

        JsonObject jsonObject = JsonParser.parseString(animationObject).getAsJsonObject();
        BakedAnimations animations = KeyFramesAdapter.GEO_GSON.fromJson(GsonHelper.getAsJsonObject(jsonObject, "animations"), BakedAnimations.class);
        if (animations == null) {
            AnimorphCommon.LOGGER.warn("Emote incompatible in : {}", emoteId);
            return;
        }

        // Emotes are stored through the same path as animations, so they resolve through
        // getAnimation as well.
        this.registerAnimation(emoteId, animations);
    }

    /**
     * @param controllerId     Animator controller ID
     * @param controllerObject Animator controller bedrock content
     */
    public void registerController(String controllerId, String controllerObject) {
        // Unlike the animation parsers, any exception here is caught and logged, so a malformed
        // controller never reaches the map and any earlier entry under the id is kept.
        try {
            JsonObject jsonObject = JsonParser.parseString(controllerObject).getAsJsonObject();
            AnimatorControllers controllers = GSON.fromJson(jsonObject, AnimatorControllers.class);
            if (controllers == null) {
                AnimorphCommon.LOGGER.warn("Controller incompatible in : {}", controllerId);
                return;
            }

            this.registerController(controllerId, controllers);
        } catch (Exception exception) {
            AnimorphCommon.LOGGER.warn("Failed to parse controller '{}': {}", controllerId, exception.getMessage());
        }
    }

    public void registerAnimation(String animationId, BakedAnimations animation) {
        // Replaces any set already stored under the id; there is no merge of individual
        // animations.
        this.animations.put(animationId, animation);
    }

    public void registerController(String animationId, AnimatorControllers controller) {
        this.controllers.put(animationId, controller);
    }

    public BakedAnimations getBakedAnimations(String animationId) {
        return this.animations.get(animationId);
    }

    public Animation getAnimation(String bakedAnimationId, String animationId) {
        BakedAnimations bakedAnimations = this.animations.get(bakedAnimationId);
        if (bakedAnimations == null) {
            return null;
        }

        // With no inner name, the first animation that the set's map iterates is returned; an
        // empty set gives null.
        return animationId != null ? bakedAnimations.getAnimation(animationId) : bakedAnimations.animations().values().stream().findFirst().orElse(null);
    }

    public Animation getAnimation(String animationId) {
        // Example: "pack:walk" splits into two parts, so the set is looked up under the whole
        // "pack:walk" and the animation under "walk". An id with no colon, or with more than one,
        // takes the first animation of the set stored under the full id.
        String[] animations = animationId.split(":");
        if (animations.length == 2) return getAnimation(animationId, animations[1]);
        return getAnimation(animationId, null);
    }

    public AnimatorControllers getAnimatorControllers(String controllerId) {
        return this.controllers.get(controllerId);
    }

    public AnimatorController getAnimatorController(String controllersId, String controllerId) {
        AnimatorControllers animatorControllers = this.getAnimatorControllers(controllersId);
        if (animatorControllers == null) {
            return null;
        }

        // A null inner id selects the first controller that the set's map iterates, or null if the
        // set is empty.
        return controllerId != null ? animatorControllers.getController(controllerId) : animatorControllers.controllers().values().stream().findFirst().orElse(null);
    }

    public AnimatorController getAnimatorController(String controllerId) {
        return this.getAnimatorController(controllerId, null);
    }

    public void registerNativeController(String id, AnimorphController controller) {
        // Registered ids matching a built-in switch case are never returned by
        // createNativeAnimationController, only by getNativeAnimationController.
        this.nativeControllers.put(id, controller);
    }

    /**
     * @param data Controller data with its id, transition time and animation transitions
     */
    public AnimorphController createNativeAnimationController(AnimationControllerData data) {
        // Transitions are applied only to CustomAnimationController results and only when the list
        // is non-empty, so an empty list leaves the controller's own defaults untouched.
        AnimorphController controller = createNativeAnimationController(data.id(), data.transitionTime());
        if (controller instanceof CustomAnimationController c && !data.animationTransitions().isEmpty()) {
            // When the id fell through to the registry, this changes the shared registered
            // instance rather than a fresh copy.
            c.setAnimationTransitions(data.animationTransitions());
        }
        return controller;
    }

    /**
     * @param id             Controller id
     * @param transitionTime Transition time
     */
    public AnimorphController createNativeAnimationController(String id, int transitionTime) {
        // Each built-in id yields a new instance per call, so callers never share state for these
        // types.
        return switch (id) {
            case "idle" -> new IdleAnimController(transitionTime);
            case "simple_pose" -> new SimplePoseAnimController(transitionTime);
            case "extended_pose" -> new ExtendedPoseAnimController(transitionTime);
            case "turn_overlay" -> new TurnOverlayAnimController(transitionTime);
            case "mount_pose" -> new MountPoseAnimController(transitionTime);
            case "emote" -> new EmoteAnimController(transitionTime);
            case "fp_emote" -> new FpEmoteAnimController(transitionTime);
            case "arm_right" -> new ArmAnimController(HumanoidArm.RIGHT, false, transitionTime);
            case "arm_left" -> new ArmAnimController(HumanoidArm.LEFT, false, transitionTime);
            case "fp_arm_right" -> new ArmAnimController(HumanoidArm.RIGHT, true, transitionTime);
            case "fp_arm_left" -> new ArmAnimController(HumanoidArm.LEFT, true, transitionTime);
            case "arms" -> new ArmsAnimController(false, transitionTime);
            case "fp_arms" -> new ArmsAnimController(true, transitionTime);
            case "voice" -> new VoiceAnimController(transitionTime);
            // Unknown ids return the registered instance itself, ignoring transitionTime, or null
            // if nothing is registered under the id.
            default -> this.nativeControllers.get(id);
        };
    }

    public AnimorphController getNativeAnimationController(String id) {
        // Returns the shared instance from the registry, including the default-transition
        // built-ins created in load().
        return this.nativeControllers.get(id);
    }
}
