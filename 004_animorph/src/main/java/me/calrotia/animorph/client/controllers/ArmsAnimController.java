/*
 * Animates both arms together under one prefix, picking each tick a swing clip, an item hold clip,
 * a use-action clip or the 'none' fallback based on the main-hand stack. Clip names live in a map
 * that setupAnimations fills and that createOrGetAnimations extends as new item keys appear.
 * ArmAnimController probes these same 'arms' names and stops when they exist, so the names
 * resolved here decide which controller animates the arms.
 */
package me.calrotia.animorph.client.controllers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.models.CustomRawAnimation;
import me.calrotia.animorph.client.models.data.CustomMorphData;

import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_742;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * Animation controller for handling arm animations in a player model.
 */
public class ArmsAnimController extends CustomAnimationController {
    /**
     * Holds short keys for use actions and 'swing', plus full 'prefix.hold.key' names added on
     * demand.
     */
    private final Map<String, CustomRawAnimation> animations;
    private final String prefix;

    public ArmsAnimController(boolean firstPerson) {
        this(firstPerson, 0);
    }

    public ArmsAnimController(boolean firstPerson, int transitionLengthTicks) {
        // For example, firstPerson true gives id 'fp_arms' and prefix 'fp.arms'; false gives
        // 'arms' for both.
        super((firstPerson ? "fp_" : "") + "arms", transitionLengthTicks);
        this.prefix = firstPerson ? "fp.arms" : "arms";
        this.animations = new HashMap<>();
        this.setupAnimations();
    }

    @Override
    protected AnimationController.AnimationStateHandler<IPlayerData> createAnimationStateHandler(IPlayerData playerData) {
        return animationState -> {
            if (interrupt(animationState))
                return PlayState.STOP;

            CustomMorphData morphData = getMorphData(playerData);
            if (hasEmoting(morphData, animationState))
                return PlayState.STOP;

            class_742 player = playerData.animorph$getPlayer();
            class_1799 itemStack = player.method_6047();

            // Handle swing animations
            if (player.field_6251 > 0.0F) {
                // An item-specific swing clip such as 'arms.hold.sword.swing' takes priority over
                // the generic prefix.swing.
                String swingItemAnim = getSwingItemAnimation(playerData, itemStack);
                if (swingItemAnim != null) {
                    return animationState.setAndContinue(createOrGetAnimations(swingItemAnim));
                }
                if (playerData.animorph$getModel().existAnimation(getAnimation("swing").getAnimationName())) {
                    return animationState.setAndContinue(getAnimation("swing").getRawAnimation());
                }
            }

            // With an empty main hand this controller stops. Unlike ArmAnimController, no 'empty'
            // clip is registered here.
            if (itemStack.method_7960()) {
                return PlayState.STOP;
            }

            // Handle hold animations based on item type
            String holdItemAnim = getHoldItemAnimation(playerData, itemStack);
            if (holdItemAnim != null) {
                return animationState.setAndContinue(createOrGetAnimations(holdItemAnim));
            }

            // Handle item use actions
            if (!player.method_6115()) {
                return animationState.setAndContinue(getAnimation("none").getRawAnimation());
            }

            class_1839 action = itemStack.method_7976();
            CustomRawAnimation rawAnimation = getAnimation(action.name());
            if (rawAnimation == null) {
                return animationState.setAndContinue(getAnimation("none").getRawAnimation());
            }

            return animationState.setAndContinue(rawAnimation.getRawAnimation());
        };
    }

    /**
     * Lowercases the id to match the keys written by setupAnimations, so action.name() can be
     * passed directly.
     */
    private CustomRawAnimation getAnimation(String id) {
        return animations.get(id.toLowerCase());
    }

    private void setupAnimations() {
        for (class_1839 action : class_1839.values()) {
            String id = action.name().toLowerCase();
            String anim = action.equals(class_1839.field_8952) ? "hold" : id; // The default use action maps to the 'hold' animation
            animations.put(id, new CustomRawAnimation(prefix + "." + anim));
        }
        animations.put("swing", new CustomRawAnimation(prefix + ".swing"));
    }

    /**
     * Resolves a key like 'sword' to 'arms.hold.sword' and caches it. Swing keys from
     * getSwingItemAnimation become 'arms.hold.sword.swing'.
     */
    private RawAnimation createOrGetAnimations(String animationName) {
        animationName = prefix + ".hold." + animationName;

        if (this.animations.containsKey(animationName)) {
            return this.animations.get(animationName).getRawAnimation();
        }

        this.animations.put(animationName, new CustomRawAnimation(animationName));
        return this.animations.get(animationName).getRawAnimation();
    }

    /**
     * Returns the first candidate key whose prefix.hold.key clip exists in the model, or null for
     * an empty stack or no match. Candidate order sets the priority.
     */
    private String getHoldItemAnimation(IPlayerData playerData, class_1799 itemStack) {
        if (itemStack.method_7960() || itemStack.method_7909() == null) return null;

        List<String> itemCandidates = getItemAnimationCandidates(itemStack);

        for (String item : itemCandidates) {
            String animationId = item;
            if (playerData.animorph$getModel().existAnimation(prefix + ".hold." + animationId)) {
                return animationId;
            }
        }

        return null;
    }

    /**
     * Returns key plus '.swing' so that createOrGetAnimations can build prefix.hold.key.swing from
     * it.
     */
    private String getSwingItemAnimation(IPlayerData playerData, class_1799 itemStack) {
        if (itemStack.method_7960() || itemStack.method_7909() == null) return null;

        List<String> itemCandidates = getItemAnimationCandidates(itemStack);

        for (String item : itemCandidates) {
            String animationId = item + ".swing";

            if (playerData.animorph$getModel().existAnimation(prefix + ".hold." + animationId)) {
                return animationId;
            }
        }

        return null;
    }
}
