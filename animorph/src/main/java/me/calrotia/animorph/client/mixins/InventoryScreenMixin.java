/*
 * Replaces the inventory's entity preview for players whose morph replaces the default model. It
 * finds the box centre, turns the mouse offset into angles, and saves the entity's rotation fields
 * before overwriting them with a mouse-facing pose. It then calls the vanilla draw helper with its
 * own rotations, restores every saved field and cancels the vanilla method.
 */
package me.calrotia.animorph.client.mixins;

import me.calrotia.animorph.client.interfaces.IPlayerMorph;

import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_490;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_490.class)
public abstract class InventoryScreenMixin {

    @Inject(method = "drawEntity(Lnet/minecraft/client/gui/DrawContext;IIIIIFFFLnet/minecraft/entity/LivingEntity;)V", at = @At("HEAD"), cancellable = true)
    private static void drawEntity(class_332 context, int x1, int y1, int x2, int y2, int size, float yOffset, float mouseX, float mouseY, class_1309 entity, CallbackInfo ci) {
        if (!(entity instanceof IPlayerMorph player)) return;

        if (!player.animorph$isReplaceDefaultModel()) return;

        float scale = entity.method_55693();
        float x = (float)(x1 + x2) / 2.0F;
        float y = (float)(y1 + y2) / 2.0F;
        class_310 client = class_310.method_1551();
        Vector3f vector3f = new Vector3f(0.0F, entity.method_17682() / 2.0F + yOffset * scale, 0.0F);
        // Dividing by the entity's scale keeps scaled entities at the same on-screen size.
        float totalSize = (float)size / scale;
        // Angles come from the mouse offset over 40 units. For a centre x of 50.5 and mouseX of
        // 90.5, atan(-1) is about -0.785, which adds about -15.7 to the yaw below.
        float mouseAngleX = (float)Math.atan((double)((x - mouseX) / 40.0F));
        float mouseAngleY = (float)Math.atan((double)((y - mouseY) / 40.0F));
        Quaternionf quaternionf = new Quaternionf().rotateZ((float) Math.PI);
        class_3532.method_17821(client.method_60646().method_60637(false), entity.field_6220, entity.field_6283);
        // The originals are saved so the preview pose does not leak into world rendering after the
        // helper returns.
        float origBodyYaw = entity.field_6283;
        float origYaw = entity.method_36454();
        float origPitch = entity.method_36455();
        float origPrevPitch = entity.field_6004;
        float origHeadYaw = entity.field_6241;
        float origPrevHeadYaw = entity.field_6259;
        float origPrevBodyYaw = entity.field_6220;

        float bodyYaw = class_3532.method_15363(normalizeYaw(origYaw), 0.0F, 0.0F);
        float pitch = class_3532.method_15363(entity.method_36455(), 0.0F, 0.0F);
        entity.field_6283 = bodyYaw;
        entity.method_36456(bodyYaw + mouseAngleX * 20.0F);
        entity.method_36457(pitch + -mouseAngleY * 20.0F);
        // The previous-frame fields are set equal to the current ones so interpolation inside the
        // draw helper blends nothing.
        entity.field_6004 = entity.method_36455();
        entity.field_6241 = entity.method_36454();
        entity.field_6259 = entity.method_36454();
        entity.field_6220 = bodyYaw;
        // The factor 0.017453292 converts degrees to radians. The pitch follows the mouse, and the
        // fixed 135-degree yaw turns the model toward the viewer.
        Quaternionf quaternionf2 = new Quaternionf().rotateX(mouseAngleY * 20.0F * 0.017453292F).rotateY(135.0F * 0.017453292F);

        quaternionf.mul(quaternionf2);

        // The helper receives both the combined rotation and the camera-like rotation as separate
        // arguments.
        class_490.method_48472(context, x, y, totalSize, vector3f, quaternionf, quaternionf2, entity);

        entity.field_6283 = origBodyYaw;
        entity.method_36456(origYaw);
        entity.method_36457(origPitch);
        entity.field_6004 = origPrevPitch;
        entity.field_6241 = origHeadYaw;
        entity.field_6259 = origPrevHeadYaw;
        entity.field_6220 = origPrevBodyYaw;

        ci.cancel();
    }

    @Unique
    private static float normalizeYaw(float yaw) {
        yaw %= 360.0f;
        if (yaw < -180.0f) {
            yaw += 360.0f;
        }
        if (yaw > 180.0f) {
            yaw -= 360.0f;
        }
        return yaw;
    }

}
