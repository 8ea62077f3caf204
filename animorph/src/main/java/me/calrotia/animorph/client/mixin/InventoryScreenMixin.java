/*
 * Replaces the inventory-screen entity preview for entities whose morph replaces the default
 * model. It works out the panel centre and mouse-driven angles, then saves the entity's seven
 * rotation fields and overwrites them. Next it draws through renderEntityInInventory, restores
 * every field, and cancels vanilla. The save, overwrite, draw, restore order keeps the live
 * entity's rotation unchanged after the preview.
 */
package me.calrotia.animorph.client.mixin;

import me.calrotia.animorph.client.interfaces.IPlayerMorph;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(InventoryScreen.class)
public abstract class InventoryScreenMixin {

    @Inject(method = "renderEntityInInventoryFollowsMouse", at = @At("HEAD"), cancellable = true)
    private static void drawEntity(GuiGraphics context, int left, int top, int right, int bottom, int size, float yOffset, float mouseX, float mouseY, LivingEntity entity, CallbackInfo ci) {
        if (entity instanceof IPlayerMorph playerMorph && playerMorph.animorph$isReplaceDefaultModel()) {
            float scale = entity.getScale();

            float x = (left + right) / 2.0f;
            float y = (top + bottom) / 2.0f;

            Minecraft client = Minecraft.getInstance();

            // Raises the model by half its bounding-box height, plus yOffset scaled by the entity
            // scale.
            Vector3f translation = new Vector3f(0.0f, entity.getBbHeight() / 2.0f + yOffset * scale, 0.0f);
            // Divides by the scale so scaled entities keep the panel size; for example, size 30 at
            // scale 2 gives 15.
            float totalSize = size / scale;

            // The atan of the offset divided by 40 gives a smooth, bounded angle. A mouse 40
            // pixels left of centre gives atan(1), about 0.785, which becomes roughly 15.7 degrees
            // of yaw after the 20 times factor below.
            float mX = (float) Math.atan((x - mouseX) / 40);
            float mY = (float) Math.atan((y - mouseY) / 40);

            Quaternionf quaternionZ = new Quaternionf().rotateZ(3.1415927410125732f);
            float lastBodyYaw = Mth.rotLerp(client.getTimer().getGameTimeDeltaPartialTick(false), entity.yBodyRotO, entity.yBodyRot);
            // The constant 0.017453292 converts degrees to radians. The result is a pitch of mY
            // times 20 degrees and a fixed yaw of 135 degrees, and it is then composed onto the pi
            // rotation about Z.
            Quaternionf totalRot = new Quaternionf().rotateX(mY * 20.0F * 0.017453292F).rotateY(135.0f * 0.017453292F);
            quaternionZ.mul(totalRot);

            float origBodyYaw = entity.yBodyRot;
            float origYaw = entity.getYRot();
            float origPitch = entity.getXRot();
            float origPrevPitch = entity.xRotO;
            float origHeadYaw = entity.yHeadRot;
            float origPrevHeadYaw = entity.yHeadRotO;
            float origPrevBodyYaw = entity.yBodyRotO;

            // Clamping to the range 0 to 0 gives 0 for any finite input, so the preview always
            // starts from zero yaw and zero pitch.
            float clampedYaw = Mth.clamp(normalizeYaw(origYaw), 0f, 0f);
            float clampedPitch = Mth.clamp(entity.getXRot(), 0f, 0f);

            entity.yBodyRot = clampedYaw;
            entity.setYRot(clampedYaw + mX * 20f);
            entity.setXRot(clampedPitch + (-mY) * 20f);
            // The previous-tick values are set equal to the current ones, so interpolation between
            // ticks cannot blend in the real rotation.
            entity.xRotO = entity.getXRot();
            entity.yHeadRot = entity.getYRot();
            entity.yHeadRotO = entity.getYRot();
            entity.yBodyRotO = clampedYaw;

            InventoryScreen.renderEntityInInventory(context, x, y, totalSize, translation, quaternionZ, totalRot, entity);

            // Restores all seven fields saved above, so the entity leaves the preview exactly as
            // it entered.
            entity.yBodyRot = origBodyYaw;
            entity.setYRot(origYaw);
            entity.setXRot(origPitch);
            entity.xRotO = origPrevPitch;
            entity.yHeadRot = origHeadYaw;
            entity.yHeadRotO = origPrevHeadYaw;
            entity.yBodyRotO = origPrevBodyYaw;

            ci.cancel();
        }
    }

    /**
     * Wraps a yaw into the range -180 to 180. Because % keeps the sign of its input, 370 gives 10,
     * and -190 stays -190 before adding 360 gives 170.
     */
    @Unique
    private static float normalizeYaw(float yaw) {
        yaw = yaw % 360f;
        if (yaw < -180f) yaw += 360f;
        if (yaw > 180f) yaw -= 360f;
        return yaw;
    }
}
