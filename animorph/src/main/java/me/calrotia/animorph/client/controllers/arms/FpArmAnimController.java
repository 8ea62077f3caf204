/*
 * Drives the first-person animation of one arm, choosing each frame among animations that are
 * built once per controller. The constructor fills a map keyed by every UseAnim constant name plus
 * "empty". The state handler reads the item in the hand belonging to this arm and looks up a key
 * from it, preferring empty, then not-in-use, then the item's use animation.
 */
package me.calrotia.animorph.client.controllers.arms;

import java.util.HashMap;
import java.util.Map;

import me.calrotia.animorph.client.controllers.CustomAnimationController;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.models.CustomRawAnimation;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.client.player.AbstractClientPlayer;

import software.bernie.geckolib.animation.AnimationController;

public class FpArmAnimController extends CustomAnimationController {

    private final HumanoidArm arm;
    private final Map<String, CustomRawAnimation> animations = new HashMap<>();

    public FpArmAnimController(HumanoidArm arm) {
        super("fp_arm_" + arm.getSerializedName() + "_controller", 0);
        this.arm = arm;
        // Must fill the map here, since the handler's lookups return null for any key not yet
        // added.
        setupAnimations(arm);
    }

    @Override
    protected AnimationController.AnimationStateHandler<IPlayerData> createAnimationStateHandler(IPlayerData entity) {
        return animationState -> {
            AbstractClientPlayer player = entity.animorph$getPlayer();
            // Maps the arm to a hand: for a left-handed player, the LEFT controller reads the main
            // hand and the RIGHT one reads the offhand.
            ItemStack itemStack = (player.getMainArm() == this.arm) ?
                    player.getMainHandItem() : player.getOffhandItem();
            // An empty hand wins over any use state.
            if (itemStack.isEmpty()) {
                return animationState.setAndContinue(getAnimation("empty").getRawAnimation());
            }
            if (!player.isUsingItem()) {
                // Relies on UseAnim having a constant named NONE, since setupAnimations is the
                // only source of that key.
                return animationState.setAndContinue(getAnimation("NONE").getRawAnimation());
            }
            UseAnim useAction = itemStack.getUseAnimation();
            CustomRawAnimation animation = getAnimation(useAction.name());
            // Falls back to the hold animation if a use animation has no entry.
            if (animation == null) {
                return animationState.setAndContinue(getAnimation("NONE").getRawAnimation());
            }
            return animationState.setAndContinue(animation.getRawAnimation());
        };
    }

    private CustomRawAnimation getAnimation(String animationId) {
        return this.animations.get(animationId);
    }

    private void setupAnimations(HumanoidArm arm) {
        for (UseAnim useAction : UseAnim.values()) {
            String actionId = useAction.name();
            // Map keys stay the enum name so lookups by useAction.name() still match. Only the
            // NONE constant points at the "hold" animation.
            String actionAnimation = useAction.equals(UseAnim.NONE) ? "hold" : actionId;
            // For the LEFT arm, NONE becomes "fp.arm_left.hold" and EAT becomes "fp.arm_left.EAT".
            this.animations.put(actionId, new CustomRawAnimation("fp.arm_" + arm.getSerializedName() + "." + actionAnimation));
        }
        // The handler uses this key for an empty hand.
        this.animations.put("empty", new CustomRawAnimation("fp.arm_" + arm.getSerializedName() + ".empty"));
    }
}
