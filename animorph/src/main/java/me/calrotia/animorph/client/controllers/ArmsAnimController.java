/*
 * Chooses one animation per tick for both arms of a player's morph, by priority: stop on interrupt
 * or emote, then item-specific swing, generic swing, stop on empty main hand, item-specific hold,
 * generic hold when no item is in use, and finally the main hand's use action. The constructor
 * fills a lookup from lowercase use-action names plus "swing", which the handler reads through
 * getAnimation. Item-specific names are probed against the model with existAnimation before they
 * are played.
 */
package me.calrotia.animorph.client.controllers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.models.CustomRawAnimation;
import me.calrotia.animorph.client.models.data.CustomMorphData;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;

/**
 * Drives both arms together. The controller is "arms" or "fp_arms", and the animation prefix is
 * "arms" or "fp.arms".
 */
public class ArmsAnimController extends CustomAnimationController {

    /**
     * Keys are lowercase UseAnim names plus "swing". The map is filled once by the constructor and
     * only read afterwards.
     */
    private final Map<String, CustomRawAnimation> animations;
    private final String prefix;

    public ArmsAnimController(boolean firstPerson) {
        // Defaults the transition time to 0.
        this(firstPerson, 0);
    }

    public ArmsAnimController(boolean firstPerson, int transitionTime) {
        super((firstPerson ? "fp_" : "") + "arms", transitionTime);

        this.prefix = firstPerson ? "fp.arms" : "arms";
        this.animations = new HashMap<>();
        // Must run after prefix is assigned, because every stored animation name is built from
        // prefix.
        this.setupAnimations();
    }

    @Override
    protected AnimationController.AnimationStateHandler<IPlayerData> createAnimationStateHandler(IPlayerData entity) {
        return animationState -> {
            if (this.interrupt(animationState)) {
                return PlayState.STOP;
            }

            CustomMorphData data = this.getMorphData(entity);

            if (this.hasEmoting(data, animationState)) {
                return PlayState.STOP;
            }

            AbstractClientPlayer player = entity.animorph$getPlayer();
            ItemStack handStack = player.getMainHandItem();

            // An item-specific "<prefix>.hold.<key>.swing" is tried first, then the generic
            // "<prefix>.swing". If neither exists, handling falls through to the hold checks.
            if (player.attackAnim > 0f) {
                String swingAnimationId = this.getSwingItemAnimation(entity, handStack);

                if (swingAnimationId != null) {
                    return this.playAnimationVariant(animationState, this.prefix + ".hold." + swingAnimationId);
                }

                // getAnimation("swing") is registered at construction, so only the model's lack of
                // that animation can skip it; a missing generic swing then falls through to the
                // hold checks.
                if (entity.animorph$getModel().existAnimation(this.getAnimation("swing").getAnimationName())) {
                    return this.playAnimationVariant(animationState, this.getAnimation("swing"));
                }
            }

            // There is no empty-hand animation at this level. The per-arm controllers play their
            // own ".empty" instead.
            if(handStack.isEmpty()) {
                return PlayState.STOP;
            }

            String holdAnimationId = this.getHoldItemAnimation(entity, handStack);

            if (holdAnimationId != null) {
                return this.playAnimationVariant(animationState, this.prefix + ".hold." + holdAnimationId);
            }

            // Any active use in either hand counts, but the animation is chosen from the main-hand
            // item's use action.
            if(!player.isUsingItem()) {
                // Plays "<prefix>.hold" through the "none" entry, without checking that the model
                // defines it.
                return this.playAnimationVariant(animationState, this.getAnimation("none"));
            }

            UseAnim useAction = handStack.getUseAnimation();
            CustomRawAnimation animation = this.getAnimation(useAction.name());

            if (animation == null) {
                return this.playAnimationVariant(animationState, this.getAnimation("none"));
            }

            return this.playAnimationVariant(animationState, animation);
        };
    }

    private CustomRawAnimation getAnimation(String animationId) {
        // Keys were stored lowercase with Locale.ROOT, so UseAnim names such as "BOW" match "bow"
        // whatever the default locale's case rules.
        return this.animations.get(animationId.toLowerCase(Locale.ROOT));
    }

    private void setupAnimations() {
        for (UseAnim useAction : UseAnim.values()) {
            String actionId = useAction.name().toLowerCase(Locale.ROOT);
            // NONE maps to ".hold", so "none" plays "<prefix>.hold".
            String actionAnimation = useAction.equals(UseAnim.NONE) ? "hold" : actionId;

            // Example: with firstPerson true, EAT maps to "fp.arms.eat" and NONE to
            // "fp.arms.hold".
            this.animations.put(actionId, new CustomRawAnimation(this.prefix + "." + actionAnimation));
        }

        this.animations.put("swing", new CustomRawAnimation(this.prefix + ".swing"));
    }

    private String getHoldItemAnimation(IPlayerData entity, ItemStack itemStack) {
        if (itemStack.isEmpty() || itemStack.getItem() == null) {
            return null;
        }

        // Candidates are tried in order, and the first one with an existing animation wins.
        for (String itemKey : this.getItemAnimationCandidates(itemStack)) {
            String animationSuffix = itemKey;

            // The returned suffix excludes the prefix, and the caller adds "<prefix>.hold." back
            // before playing it.
            if (entity.animorph$getModel().existAnimation(this.prefix + ".hold." + animationSuffix)) {
                return animationSuffix;
            }
        }

        return null;
    }

    private String getSwingItemAnimation(IPlayerData entity, ItemStack itemStack) {
        if (itemStack.isEmpty() || itemStack.getItem() == null) {
            return null;
        }

        for (String itemKey : this.getItemAnimationCandidates(itemStack)) {
            // Example: a candidate key "sword" gives the suffix "sword.swing", which is probed
            // here as "arms.hold.sword.swing" and played under the same name.
            String animationSuffix = itemKey + ".swing";

            if (entity.animorph$getModel().existAnimation(this.prefix + ".hold." + animationSuffix)) {
                return animationSuffix;
            }
        }

        return null;
    }
}
