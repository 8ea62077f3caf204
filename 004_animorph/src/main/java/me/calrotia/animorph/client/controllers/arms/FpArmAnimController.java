package me.calrotia.animorph.client.controllers.arms;

import java.util.HashMap;
import java.util.Map;

import me.calrotia.animorph.client.controllers.CustomAnimationController;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.models.CustomRawAnimation;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_742;

import software.bernie.geckolib.animation.AnimationController;

/**
 * Picks a first-person animation for one arm from the item held on that side and whether the
 * player is using it.
 */
public class FpArmAnimController extends CustomAnimationController {

    private final class_1306 arm;
    private final Map<String, CustomRawAnimation> animations = new HashMap<>();

    public FpArmAnimController(class_1306 arm) {
        // The arm id goes into the name, so each arm's controller gets its own name.
        super("fp_arm_" + arm.method_15434() + "_controller", 0);
        this.arm = arm;
        setupAnimations(arm);
    }

    @Override
    protected AnimationController.AnimationStateHandler<IPlayerData> createAnimationStateHandler(IPlayerData entity) {
        return animationState -> {
            class_742 player = entity.animorph$getPlayer();
            class_1799 itemStack = (player.method_6068() == this.arm) ?
                    player.method_6047() : player.method_6079();
            // An empty stack always shows "empty", even while the player is using an item.
            if (itemStack.method_7960()) {
                return animationState.setAndContinue(getAnimation("empty").getRawAnimation());
            }
            if (!player.method_6115()) {
                // Relies on class_1839 having a constant named NONE, since setupAnimations is the
                // only source of that key.
                return animationState.setAndContinue(getAnimation("NONE").getRawAnimation());
            }
            class_1839 useAction = itemStack.method_7976();
            CustomRawAnimation animation = getAnimation(useAction.name());
            if (animation == null) {
                return animationState.setAndContinue(getAnimation("NONE").getRawAnimation());
            }
            return animationState.setAndContinue(animation.getRawAnimation());
        };
    }

    private CustomRawAnimation getAnimation(String animationId) {
        return this.animations.get(animationId);
    }

    private void setupAnimations(class_1306 arm) {
        for (class_1839 useAction : class_1839.values()) {
            String actionId = useAction.name();
            // Map keys stay the enum name so lookups by useAction.name() still match. Only the
            // field_8952 constant points at the "hold" animation.
            String actionAnimation = useAction.equals(class_1839.field_8952) ? "hold" : actionId;
            this.animations.put(actionId, new CustomRawAnimation("fp.arm_" + arm.method_15434() + "." + actionAnimation));
        }
        this.animations.put("empty", new CustomRawAnimation("fp.arm_" + arm.method_15434() + ".empty"));
    }
}
