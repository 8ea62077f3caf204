// Stand-in for Minecraft's net.minecraft.world.entity.WalkAnimationState.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;

public class WalkAnimationState {

    private float speedOld;
    private float speed;
    private float position;

    // Eases the speed toward the movement and advances the limb phase by it.
    public void update(float movementSpeed, float multiplier) {
        this.speedOld = speed;
        this.speed += (movementSpeed - speed) * multiplier;
        this.position += speed;
    }

    public float speed(float partialTick) {
        return Mth.lerp(partialTick, speedOld, speed);
    }

    public float position() {
        return position;
    }

    public float position(float partialTick) {
        return position - speed * (1.0F - partialTick);
    }
}
