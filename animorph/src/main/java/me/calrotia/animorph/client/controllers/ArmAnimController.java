/*
 * Drives one arm of a morph model by choosing a GeckoLib animation each frame from the player's
 * swing, held items and item use. Animation names are built from a per-arm prefix and looked up in
 * the model, so only animations the model actually defines are played. The handler checks in a
 * fixed order: interrupt and emote first, then main-arm swing, then two-arm animations for the
 * main-hand item, then item-specific holds, empty hand, plain hold and finally the item's use
 * animation. When a two-arm animation exists for the current item, this controller stops instead
 * of competing with it.
 */
package me.calrotia.animorph.client.controllers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.models.CustomRawAnimation;
import me.calrotia.animorph.client.models.data.CustomMorphData;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;

public class ArmAnimController extends CustomAnimationController {

    private final HumanoidArm arm;
    private final String prefix;
    /**
     * Namespace shared by both arms; a model animation under it makes the per-arm controller step
     * aside.
     */
    private final String armsPrefix;
    private final Map<String, CustomRawAnimation> animations;

    public ArmAnimController(HumanoidArm arm, boolean firstPerson) {
        this(arm, firstPerson, 0);
    }

    public ArmAnimController(HumanoidArm arm, boolean firstPerson, int transitionTime) {
        // The controller name uses an underscore after the first-person mark, while the animation
        // prefix on the next line uses a dot; for a first-person right arm these are
        // "fp_arm_right" and "fp.arm_right".
        super((firstPerson ? "fp_" : "") + "arm_" + arm.getSerializedName(), transitionTime);

        this.prefix = (firstPerson ? "fp.arm_" : "arm_") + arm.getSerializedName();
        this.armsPrefix = firstPerson ? "fp.arms" : "arms";
        this.animations = new HashMap<>();
        this.arm = arm;

        // Must run after prefix is assigned, because every registered animation name is built from
        // it.
        this.setupAnimations();
    }

    @Override
    protected AnimationController.AnimationStateHandler<IPlayerData> createAnimationStateHandler(IPlayerData entity) {
        return animationState -> {
            // Interrupt and emote checks come first, so they override every other branch below.
            if (this.interrupt(animationState)) {
                return PlayState.STOP;
            }

            CustomMorphData data = this.getMorphData(entity);

            if (this.hasEmoting(data, animationState)) {
                return PlayState.STOP;
            }

            AbstractClientPlayer player = entity.animorph$getPlayer();
            ItemStack handStack = player.getMainHandItem();

            // True only for the controller of the player's main arm; it decides which hand's item
            // is used and whether swing handling applies.
            boolean isArm = player.getMainArm().equals(this.arm);

            // ─── Swing priority (Swing priority is interrupted by the arms if a swing arms animation exist) ──────────────────────────────────────────────

            if (player.attackAnim > 0f && isArm) {
                String swingItemArmsAnimation = this.getSwingItemArmsAnimation(entity, handStack);

                // Either a "<arms>.hold.<key>.swing" animation for the held item or a generic
                // "<arms>.swing" animation takes priority over the per-arm swing.
                if ((swingItemArmsAnimation != null && entity.animorph$getModel().existAnimation(this.armsPrefix + ".hold." + swingItemArmsAnimation)) ||
                    (entity.animorph$getModel().existAnimation(this.armsPrefix + ".swing"))) {
                    return PlayState.STOP;
                }

                // Without a "<prefix>.swing" animation in the model, control falls through to the
                // hold logic even while swinging.
                if (entity.animorph$getModel().existAnimation(this.getAnimation("swing").getAnimationName())) {
                    return this.playAnimationVariant(animationState, this.getAnimation("swing"));
                }
            }

            // ─── Arms ─────────────────────────────────────────────────────────────────────────────────────────────

            if (!handStack.isEmpty() && this.getArmsAnimationId(entity, handStack) != null) {
                // This test always uses the main-hand item, so both arm controllers stop when a
                // two-arm hold exists for it, e.g. "arms.hold.<key>" for the held item.
                animationState.resetCurrentAnimation();
                return PlayState.STOP;
            }

            // ─── Hold (idle) ──────────────────────────────────────────────────────────────────────────────────────

            ItemStack itemStack = isArm ? player.getMainHandItem() : player.getOffhandItem();

            // An empty hand always plays "<prefix>.empty", before any use-state check.
            if(itemStack.isEmpty()) return playAnimationVariant(animationState, this.getAnimation("empty"));

            String holdAnimationId = this.getAnimationId(entity, itemStack);

            if (holdAnimationId != null) {
                // An item-specific hold such as "<prefix>.hold.<key>" wins over the item's use
                // animation.
                return this.playAnimationVariant(animationState, this.prefix + ".hold." + holdAnimationId);
            }

            // ── Check if using item ───────────────────────────────────────────────────────────────────────────────────────────

            boolean isUsingThisArmsItem = player.isUsingItem() &&
                player.getUsedItemHand() == (isArm ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);

            if (!isUsingThisArmsItem) {
                // The "none" entry maps to "<prefix>.hold", as set up in setupAnimations.
                return playAnimationVariant(animationState, this.getAnimation("none"));
            }

            // ─── Item's own use animation (only if item exists) ───────────────────────────────────────────────────────

            UseAnim useAction = itemStack.getUseAnimation();
            // e.g. UseAnim.EAT gives "EAT", which getAnimation lowercases to the key "eat",
            // playing "<prefix>.eat".
            CustomRawAnimation animation = this.getAnimation(useAction.name());

            if (animation == null) {
                return playAnimationVariant(animationState, this.getAnimation("none"));
            }

            return this.playAnimationVariant(animationState, animation);
        };
    }

    private CustomRawAnimation getAnimation(String animationId) {
        // Lowercasing with Locale.ROOT makes enum names such as "BOW" match the lowercase keys
        // regardless of the system locale.
        return this.animations.get(animationId.toLowerCase(Locale.ROOT));
    }

    private void setupAnimations() {
        for (UseAnim useAction : UseAnim.values()) {
            String actionId = useAction.name().toLowerCase(Locale.ROOT);
            // NONE is stored under key "none" but plays "<prefix>.hold", giving a generic hold for
            // items with no use animation.
            String actionAnimation = useAction.equals(UseAnim.NONE) ? "hold" : actionId;

            this.animations.put(actionId, new CustomRawAnimation(this.prefix + "." + actionAnimation));
        }

        this.animations.put("swing", new CustomRawAnimation(this.prefix + ".swing"));
        this.animations.put("empty", new CustomRawAnimation(this.prefix + ".empty"));
    }

    /**
     * Returns the first candidate key whose "<prefix>.hold.<key>" exists in the model, not the
     * full animation name; the caller rebuilds it.
     */
    private String getAnimationId(IPlayerData entity, ItemStack itemStack) {
        if (itemStack.isEmpty() || itemStack.getItem() == null) {
            return null;
        }

        for (String itemKey : this.getItemAnimationCandidates(itemStack)) {
            if (entity.animorph$getModel().existAnimation(this.prefix + ".hold." + itemKey)) {
                return itemKey;
            }
        }

        return null;
    }

    private String getArmsAnimationId(IPlayerData entity, ItemStack itemStack) {
        if (itemStack.isEmpty() || itemStack.getItem() == null) {
            return null;
        }

        for (String itemKey : this.getItemAnimationCandidates(itemStack)) {
            if (entity.animorph$getModel().existAnimation(this.armsPrefix + ".hold." + itemKey)) {
                return itemKey;
            }
        }

        return null;
    }

    /**
     * Returns the key with ".swing" appended, e.g. "sword.swing" after finding
     * "arms.hold.sword.swing", so the caller's check of armsPrefix + ".hold." + result hits the
     * same name.
     */
    private String getSwingItemArmsAnimation(IPlayerData entity, ItemStack itemStack) {
        if (itemStack.isEmpty() || itemStack.getItem() == null) {
            return null;
        }

        for (String itemKey : this.getItemAnimationCandidates(itemStack)) {
            if (entity.animorph$getModel().existAnimation(this.armsPrefix + ".hold." + itemKey + ".swing")) {
                return itemKey + ".swing";
            }
        }

        return null;
    }
}
