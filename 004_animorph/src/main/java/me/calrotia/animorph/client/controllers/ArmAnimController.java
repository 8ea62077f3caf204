/*
 * Drives the animation of one arm of a player model, choosing each tick between a swing clip, an
 * item-specific hold clip, a use-action clip, an empty-hand clip and a fallback. All clip names
 * are built from a per-arm prefix. The constructor fills a name cache in setupAnimations, and the
 * state handler then walks a fixed priority list. Three lookup helpers probe the model for
 * candidate item keys in the order getItemAnimationCandidates gives them. The handler returns STOP
 * whenever the model has a two-arm 'arms' clip for the current swing or held item, which leaves
 * those cases to the controller that plays the 'arms' names.
 */
package me.calrotia.animorph.client.controllers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.models.CustomRawAnimation;
import me.calrotia.animorph.client.models.data.CustomMorphData;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_742;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

public class ArmAnimController extends CustomAnimationController {

    /**
     * The side this controller animates. It is compared against the player's method_6068() to
     * decide whether this arm is the swinging one.
     */
    private final class_1306 arm;
    private final String prefix;
    private final String armsPrefix;
    private final Map<String, CustomRawAnimation> animations;

    public ArmAnimController(class_1306 arm, boolean firstPerson) {
        this(arm, firstPerson, 0);
    }

    /**
     * The id and prefix come from the side string s = arm.method_15434(). Third person gives id
     * 'arm_s' and prefix 'arm_s'; first person gives 'fp_arm_s' and 'fp.arm_s'. armsPrefix matches
     * the prefix ArmsAnimController uses for the same view.
     */
    public ArmAnimController(class_1306 arm, boolean firstPerson, int transitionLengthTicks) {
        super((firstPerson ? "fp_" : "") + "arm_" + arm.method_15434(), transitionLengthTicks);
        this.prefix = (firstPerson ? "fp.arm_" : "arm_") + arm.method_15434();
        this.armsPrefix = firstPerson ? "fp.arms" : "arms";
        this.animations = new HashMap<>();
        this.arm = arm;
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
            class_1799 handItemStack = player.method_6047();
            boolean isSwingingArm = player.method_6068() == this.arm;

            // By operator precedence, the condition below reads (item-specific arms swing found
            // AND it exists) OR arms.swing exists. Either case stops this controller; only when
            // neither holds does the per-arm swing clip play.
            if (player.field_6251 > 0.0F && isSwingingArm) {
                String swingItemArmsAnimation = getSwingItemArmsAnimation(playerData, handItemStack);
                if (swingItemArmsAnimation != null && playerData.animorph$getModel().existAnimation(armsPrefix + ".hold." + swingItemArmsAnimation)
                        || playerData.animorph$getModel().existAnimation(armsPrefix + ".swing")) {
                    return PlayState.STOP;
                } else if (playerData.animorph$getModel().existAnimation(getAnimation("swing").getAnimationName())) {
                    return animationState.setAndContinue(getAnimation("swing").getRawAnimation());
                }
            }

            // A main-hand item that has an arms-level hold clip hands control away, and this
            // controller's current animation is reset before it stops.
            if (!handItemStack.method_7960() && getArmsAnimationId(playerData, handItemStack) != null) {
                animationState.resetCurrentAnimation();
                return PlayState.STOP;
            }

            // The swinging side reads method_6047(); the other side reads method_6079().
            class_1799 itemStack = isSwingingArm ? player.method_6047() : player.method_6079();

            if (itemStack.method_7960()) {
                return animationState.setAndContinue(getAnimation("empty").getRawAnimation());
            }

            String animationId = getAnimationId(playerData, itemStack);
            if (animationId != null) {
                return animationState.setAndContinue(createOrGetAnimations(animationId));
            }

            // With no item-specific clip, fall back to the clip registered for the stack's use
            // action, or to the 'none' entry when that lookup is null.
            class_1839 action = itemStack.method_7976();
            CustomRawAnimation rawAnimation = getAnimation(action.name());
            if (rawAnimation == null) {
                return animationState.setAndContinue(getAnimation("none").getRawAnimation());
            }

            return animationState.setAndContinue(rawAnimation.getRawAnimation());
        };
    }

    /**
     * Keys are stored lowercased, so callers may pass action.name() unchanged.
     */
    private CustomRawAnimation getAnimation(String id) {
        return animations.get(id.toLowerCase());
    }

    /**
     * Adds one entry per class_1839 value, keyed by its lowercase name, except that field_8952
     * points at prefix.hold. For example, with prefix 'arm_s' an action named X is stored under
     * 'x' as 'arm_s.x'.
     */
    private void setupAnimations() {
        for (class_1839 action : class_1839.values()) {
            String id = action.name().toLowerCase();
            String anim = action.equals(class_1839.field_8952) ? "hold" : id;
            animations.put(id, new CustomRawAnimation(prefix + "." + anim));
        }
        animations.put("swing", new CustomRawAnimation(prefix + ".swing"));
        animations.put("empty", new CustomRawAnimation(prefix + ".empty"));
    }

    /**
     * Caches item hold clips under their full name. For example, key 'sword' with prefix 'arm_s'
     * becomes 'arm_s.hold.sword'. Full names contain dots and the short action keys do not, so
     * both kinds share the map without clashing. The map grows by one entry per distinct item key
     * seen.
     */
    private RawAnimation createOrGetAnimations(String animationName) {
        animationName = prefix + ".hold." + animationName;

        if(this.animations.containsKey(animationName)) {
            return this.animations.get(animationName).getRawAnimation();
        }

        this.animations.put(animationName, new CustomRawAnimation(animationName));
        return this.animations.get(animationName).getRawAnimation();
    }

    /**
     * Returns the first candidate item key for which the model has prefix.hold.key. Returns null
     * for an empty stack or when no candidate matches.
     */
    private String getAnimationId(IPlayerData playerData, class_1799 itemStack) {
        if (itemStack.method_7960() || itemStack.method_7909() == null) return null;

        List<String> itemAnimationCandidates = getItemAnimationCandidates(itemStack);

        for (String itemKey : itemAnimationCandidates) {
            if (playerData.animorph$getModel().existAnimation(prefix + ".hold." + itemKey)) {
                return itemKey;
            }
        }
        return null;
    }

    /**
     * Runs the same search as getAnimationId but against armsPrefix, telling whether the two-arm
     * clips cover this item.
     */
    private String getArmsAnimationId(IPlayerData playerData, class_1799 itemStack) {
        if (itemStack.method_7960() || itemStack.method_7909() == null) return null;

        List<String> itemAnimationCandidates = getItemAnimationCandidates(itemStack);

        for (String itemKey : itemAnimationCandidates) {
            if (playerData.animorph$getModel().existAnimation(armsPrefix + ".hold." + itemKey)) {
                return itemKey;
            }
        }
        return null;
    }

    /**
     * Returns key plus '.swing' for the first candidate that has armsPrefix.hold.key.swing, or
     * null when none does.
     */
    private String getSwingItemArmsAnimation(IPlayerData playerData, class_1799 itemStack) {
        if (itemStack.method_7960() || itemStack.method_7909() == null) return null;

        List<String> itemAnimationCandidates = getItemAnimationCandidates(itemStack);

        for (String itemKey : itemAnimationCandidates) {
            if (playerData.animorph$getModel().existAnimation(armsPrefix + ".hold." + itemKey + ".swing")) {
                return itemKey + ".swing";
            }
        }
        return null;
    }
}
