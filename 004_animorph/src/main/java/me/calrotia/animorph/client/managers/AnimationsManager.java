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
import me.calrotia.animorph.client.models.controllers.AnimatorController;
import me.calrotia.animorph.client.models.controllers.AnimatorControllers;
import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.common.models.AnimationControllerData;

import net.minecraft.class_1306;
import net.minecraft.class_3518;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.loading.json.typeadapter.KeyFramesAdapter;
import software.bernie.geckolib.loading.object.BakedAnimations;

/**
 * Manager for loading and storing baked animations in the Animorph system.
 * <p>
 * AnimationsManager loads pre-baked animations from Minecraft-style JSON format
 * which allows to create animations to co-exist with minecraft resources.
 */
public class AnimationsManager {
    /** Map of animations ids to their baked animation data */
    private final Map<String, BakedAnimations> animations;
    /** Map of animations ids to their baked controller data */
    private final Map<String, AnimatorControllers> controllers;
    /** Map of native animation controller ids to their animation controller instance */
    private final Map<String, AnimorphController> nativeControllers;
    /** Gson instance for deserializing animator controller data */
    private final Gson GSON = new GsonBuilder().setLenient().registerTypeAdapter(AnimatorControllers.class, new AnimatorControllerAdapter()).create();

    /**
     * Creates a new animations manager.
     */
    public AnimationsManager() {
        this.animations = new HashMap<>();
        this.controllers = new HashMap<>();
        this.nativeControllers = new HashMap<>();
        // Runs last because load writes into nativeControllers, which must already exist.
        this.load();
    }

    private void load() {
        // These are shared default-constructed instances. createNativeAnimationController builds
        // fresh instances for these same ids, so these entries are reached only through
        // getNativeAnimationController.
        nativeControllers.put("idle", new IdleAnimController());
        nativeControllers.put("simple_pose", new SimplePoseAnimController());
        nativeControllers.put("extended_pose", new ExtendedPoseAnimController());
        nativeControllers.put("turn_overlay", new TurnOverlayAnimController());
        nativeControllers.put("mount_pose", new MountPoseAnimController());
        nativeControllers.put("emote", new EmoteAnimController());
        nativeControllers.put("fp_emote", new FpEmoteAnimController());
        // The first argument picks a side by constant. The boolean is true only for the fp_
        // entries.
        nativeControllers.put("arm_right", new ArmAnimController(class_1306.field_6183, false));
        nativeControllers.put("arm_left", new ArmAnimController(class_1306.field_6182, false));
        nativeControllers.put("fp_arm_right", new ArmAnimController(class_1306.field_6183, true));
        nativeControllers.put("fp_arm_left", new ArmAnimController(class_1306.field_6182, true));
        nativeControllers.put("arms", new ArmsAnimController(false));
        nativeControllers.put("fp_arms", new ArmsAnimController(true));
    }

    /**
     * Loads an animation and registers it.
     *
     * @param animationId The ID of the animation
     * @param animationObject The object of the animations containing one or multiple individual animations
     */
    public void registerAnimation(String animationId, String animationObject) {
        // A null or empty body unregisters the id instead of failing, so the same call can remove
        // an animation.
        if (animationObject == null || animationObject.isEmpty()) {
            animations.remove(animationId);
            return;
        }

        // Malformed JSON or a non-object root throws here rather than logging.
        JsonObject jsonObject = JsonParser.parseString(animationObject).getAsJsonObject();
        BakedAnimations animations = KeyFramesAdapter.GEO_GSON.fromJson(class_3518.method_15296(jsonObject, "animations"), BakedAnimations.class);

        // On a null result the warning is logged and any previously registered entry for this id
        // is kept.
        if (animations == null) {
            AnimorphCommon.LOGGER.warn("Animation incompatible in : {}", animationId);
            return;
        }

        // Delegates to the overload, which replaces any existing entry with the same id.
        registerAnimation(animationId, animations);
    }

    /**
     * Add a new emote that are not existing in resource pack.
     *
     * @param emoteId The ID of the emote
     * @param animationObject The object of the animations containing one or multiple individual animations about the emote
     */
    public void addEmoteAnimation(String emoteId, String animationObject) {
        if (animationObject == null || animationObject.isEmpty()) {
            // Emotes share the animations map with regular animations, so an emote id equal to an
            // animation id overwrites that animation.
            animations.remove(emoteId);
            return;
        }

        JsonObject jsonObject = JsonParser.parseString(animationObject).getAsJsonObject();
        BakedAnimations animations = KeyFramesAdapter.GEO_GSON.fromJson(class_3518.method_15296(jsonObject, "animations"), BakedAnimations.class);

        if (animations == null) {
            AnimorphCommon.LOGGER.warn("Emote incompatible in : {}", emoteId);
            return;
        }

        registerAnimation(emoteId, animations);
    }

    /**
     * Loads an animation controller for an animation and registers it.
     *
     * @param controllerId The ID of the controller
     * @param controllerObject The object of the controller containing one or multiple individual controllers
     */
    public void registerController(String controllerId, String controllerObject) {
        // There is no removal path here. An empty string parses to a non-object and throws instead
        // of unregistering.
        JsonObject jsonObject = JsonParser.parseString(controllerObject).getAsJsonObject();
        // Uses this class's lenient Gson with AnimatorControllerAdapter, not GeckoLib's GEO_GSON.
        AnimatorControllers controllers = GSON.fromJson(jsonObject, AnimatorControllers.class);

        if (controllers == null) {
            AnimorphCommon.LOGGER.warn("Controller incompatible in : {}", controllerId);
            return;
        }

        registerController(controllerId, controllers);
    }

    public void registerAnimation(String animationId, BakedAnimations animation) {
        animations.put(animationId, animation);
    }

    public void registerController(String animationId, AnimatorControllers controller) {
        // Controllers live in a separate map from animations, so one id can be registered in both
        // without conflict.
        controllers.put(animationId, controller);
    }

    public BakedAnimations getBakedAnimations(String animationId) {
        return animations.get(animationId);
    }

    /**
     * Gets an animation. If animation id is null, return the first animation found.
     *
     * @param bakedAnimationId The ID of the baked animations
     * @param animationId The ID of the animation
     * @return The animation data, or null if not found
     */
    public Animation getAnimation(String bakedAnimationId, String animationId) {
        BakedAnimations bakedAnimations = animations.get(bakedAnimationId);

        if (bakedAnimations == null) {
            return null;
        }

        // With a null animationId, "first" follows the iteration order of the map returned by
        // animations().
        return animationId != null ? bakedAnimations.getAnimation(animationId) : bakedAnimations.animations().values().stream().findFirst().orElse(null);
    }

    public Animation getAnimation(String animationId) {
        String[] animations = animationId.split(":");

        if (animations.length == 2) {
            return getAnimation(animationId, animations[1]);
        }

        // Ids with no colon, or with more than one (for example "a:b:c" splits into three), take
        // the first animation stored under the whole id.
        return getAnimation(animationId, null);
    }

    public AnimatorControllers getAnimatorControllers(String animationId) {
        return controllers.get(animationId);
    }

    /**
     * Gets an animation controller. If controller id is null, return the first controller found.
     *
     * @param controllersId The ID of the controllers
     * @param controllerId The ID of the controller
     * @return The animation controller, or null if not found
     */
    public AnimatorController getAnimatorController(String controllersId, String controllerId) {
        AnimatorControllers animatorControllers = getAnimatorControllers(controllersId);

        if (animatorControllers == null) {
            return null;
        }

        // With a null controllerId, "first" follows the iteration order of the map returned by
        // controllers().
        return controllerId != null ? animatorControllers.getController(controllerId) : animatorControllers.controllers().values().stream().findFirst().orElse(null);
    }

    /**
     * Gets the first animation controller of the given controllers.
     *
     * @param controllerId The ID of the controllers
     * @return The animation controller, or null if not found
     */
    public AnimatorController getAnimatorController(String controllerId) {
        // The argument is the id of the controllers group, not of a single controller.
        return getAnimatorController(controllerId, null);
    }

    /**
     * Register a new native animation controller
     *
     * @param id The ID of the controller
     * @param controller The animation controller
     */
    public void registerNativeController(String id, AnimorphController controller) {
        // Overwrites any existing entry, including built-in ids. For built-in ids the switch in
        // createNativeAnimationController still takes precedence, so such an override only changes
        // getNativeAnimationController.
        nativeControllers.put(id, controller);
    }

    public AnimorphController createNativeAnimationController(AnimationControllerData data) {
        AnimorphController controller = createNativeAnimationController(data.id(), data.transitionTime());

        // An unknown id yields null, which fails the instanceof and is returned as is. For ids
        // served from the default branch this mutates the single registered instance that every
        // caller shares.
        if (controller instanceof CustomAnimationController c && !data.animationTransitions().isEmpty()) {
            c.setAnimationTransitions(data.animationTransitions());
        }

        return controller;
    }

    /**
     * Create a new instance of an animation controller for a model
     *
     * @param id The ID of the controller
     * @param transitionTime The transition time of the controller
     * @return The animation controller, or null if not found
     */
    public AnimorphController createNativeAnimationController(String id, int transitionTime) {
        // A null id makes the String switch throw NullPointerException.
        return switch (id) {
            case "idle" -> new IdleAnimController(transitionTime);
            case "simple_pose" -> new SimplePoseAnimController(transitionTime);
            case "extended_pose" -> new ExtendedPoseAnimController(transitionTime);
            case "turn_overlay" -> new TurnOverlayAnimController(transitionTime);
            case "mount_pose" -> new MountPoseAnimController(transitionTime);
            case "emote" -> new EmoteAnimController(transitionTime);
            case "fp_emote" -> new FpEmoteAnimController(transitionTime);
            case "arm_right" -> new ArmAnimController(class_1306.field_6183, false, transitionTime);
            case "arm_left" -> new ArmAnimController(class_1306.field_6182, false, transitionTime);
            case "fp_arm_right" -> new ArmAnimController(class_1306.field_6183, true, transitionTime);
            case "fp_arm_left" -> new ArmAnimController(class_1306.field_6182, true, transitionTime);
            case "arms" -> new ArmsAnimController(false, transitionTime);
            case "fp_arms" -> new ArmsAnimController(true, transitionTime);
            // Returns the registered shared instance, ignoring transitionTime, or null if the id
            // was never registered.
            default -> nativeControllers.get(id);
        };
    }

    /**
     * Gets a controller of type {@link AnimorphController}
     *
     * @param id The ID of the controller
     * @return The animation controller, or null if not found
     */
    public AnimorphController getNativeAnimationController(String id) {
        // For built-in ids this returns the default-constructed instance from load, not a
        // per-model one.
        return nativeControllers.get(id);
    }
}
