/*
 * Helpers for GeckoLib-based morph rendering. They read text cubes and placeholders through
 * BakedGeoModelAccess, deep-copy baked models and bone trees while skipping named bones, and
 * convert blend times to ticks. They also parse CSS-style color strings into ARGB ints, compute a
 * player's render offset and interpolated body and head yaw, and build animation controllers for a
 * set of controller ids. The methods share no fields, but updatePositionOffset writes
 * player.yBodyRot while the player is swimming.
 */
package me.calrotia.animorph.client.utils;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.api.AnimorphController;
import me.calrotia.animorph.client.controllers.BBAnimController;
import me.calrotia.animorph.client.interfaces.GeoBonePolyMeshAccess;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.geo.BakedGeoModelAccess;
import me.calrotia.animorph.client.interfaces.geo.GeoCubeAccess;
import me.calrotia.animorph.client.models.controllers.AnimatorControllers;
import me.calrotia.animorph.common.models.ModelHitbox;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public class GeckoUtils {
    /**
     * Body offset distances for each pose. updatePositionOffset multiplies them by the player's
     * scale before using them.
     */
    public static final float SNEAK_BODY_OFFSET = 0.27f;
    public static final float SWIM_UP_BODY_OFFSET = 0.6f;
    public static final float SWIM_DOWN_BODY_OFFSET = 0.5f;
    public static final float IN_VEHICLE_BODY_OFFSET = 0.2f;

    /**
     * These four lookups return null whenever the baked model does not implement
     * BakedGeoModelAccess, so callers must handle null.
     */
    public static Map<String, GeoCubeAccess> getTextCubes(BakedGeoModel bakedGeoModel) {
        if (bakedGeoModel instanceof BakedGeoModelAccess access) {
            return access.getAnimorph$textCubes();
        }
        return null;
    }

    public static Set<GeoCubeAccess> getTextCubes(BakedGeoModel bakedGeoModel, String boneName) {
        if (bakedGeoModel instanceof BakedGeoModelAccess access) {
            return access.animorph$getTextCubesByGeoBone(boneName);
        }
        return null;
    }

    public static GeoCubeAccess getTextPlaceholder(BakedGeoModel bakedGeoModel, String placeholder) {
        if (bakedGeoModel instanceof BakedGeoModelAccess access) {
            return access.animorph$getPlaceholder(placeholder);
        }
        return null;
    }

    public static Set<GeoCubeAccess> getTextPlaceholders(BakedGeoModel bakedGeoModel, String boneName) {
        if (bakedGeoModel instanceof BakedGeoModelAccess access) {
            return access.animorph$getPlaceholdersByGeoBone(boneName);
        }
        return null;
    }

    /**
     * Builds a new model that shares the original's properties. The placeholder and text-cube maps
     * are copied entry by entry, so their values stay shared with the original. Top-level clones
     * get a null parent, and an excluded bone is dropped together with its whole subtree.
     */
    public static BakedGeoModel cloneGeoBakedModel(BakedGeoModel original, String... excludedBones) {
        if (original == null) {
            return null;
        }
        BakedGeoModel cloned = new BakedGeoModel(new ArrayList<>(), original.properties());

        if (original instanceof BakedGeoModelAccess originalExtended && cloned instanceof BakedGeoModelAccess clonedExtended) {
            clonedExtended.animorph$getPlaceholders().putAll(originalExtended.animorph$getPlaceholders());
            clonedExtended.getAnimorph$textCubes().putAll(originalExtended.getAnimorph$textCubes());
        }

        Set<String> excludedBonesSet = Sets.newHashSet(excludedBones);
        for (GeoBone bone : original.topLevelBones()) {
            if (excludedBonesSet.contains(bone.getName())) {
                continue;
            }

            GeoBone clonedBone = cloneBone(bone, null, excludedBones);

            if (clonedBone != null) {
                cloned.topLevelBones().add(clonedBone);
            }
        }
        return cloned;
    }

    /**
     * The clone keeps the original's parent reference, but this method does not add the clone to
     * that parent's child list.
     */
    public static GeoBone cloneBone(GeoBone original, String... excludedBones) {
        return cloneBone(original, original.getParent(), excludedBones);
    }

    /**
     * Builds a fresh exclusion set on every recursive call, from the same varargs array.
     */
    private static GeoBone cloneBone(GeoBone original, GeoBone clonedParent, String... excludedBones) {
        // Copies name, mirror, inflate, never-render and reset flags; transforms are set below.
        GeoBone cloned = new GeoBone(clonedParent, original.getName(), original.getMirror(), original.getInflate(), original.shouldNeverRender(), original.getReset());
        Set<String> excludedBonesSet = Sets.newHashSet(excludedBones);
        BoneSnapshot snapshot = original.getInitialSnapshot();

        // Without an initial snapshot, copy the bone's current transforms instead
        if (snapshot == null) {
            cloned.setRotX(original.getRotX());
            cloned.setRotY(original.getRotY());
            cloned.setRotZ(original.getRotZ());

            cloned.setPosX(original.getPosX());
            cloned.setPosY(original.getPosY());
            cloned.setPosZ(original.getPosZ());

            cloned.setScaleX(original.getScaleX());
            cloned.setScaleY(original.getScaleY());
            cloned.setScaleZ(original.getScaleZ());
        } else {
            cloned.setRotX(snapshot.getRotX());
            cloned.setRotY(snapshot.getRotY());
            cloned.setRotZ(snapshot.getRotZ());

            cloned.setPosX(snapshot.getOffsetX());
            cloned.setPosY(snapshot.getOffsetY());
            cloned.setPosZ(snapshot.getOffsetZ());

            cloned.setScaleX(snapshot.getScaleX());
            cloned.setScaleY(snapshot.getScaleY());
            cloned.setScaleZ(snapshot.getScaleZ());
        }

        cloned.updatePivot(original.getPivotX(), original.getPivotY(), original.getPivotZ());

        // The list is new but the cube objects themselves are shared with the original.
        cloned.getCubes().addAll(new ArrayList<>(original.getCubes()));
        // Must run after the transforms and pivot are set, so the clone's initial snapshot records
        // the copied values rather than defaults.
        cloned.saveInitialSnapshot();

        // The poly mesh object is passed by reference, so both bones point at the same mesh.
        // Texture dimensions are copied as values.
        if (original instanceof GeoBonePolyMeshAccess originalExtended && cloned instanceof GeoBonePolyMeshAccess clonedExtended) {
            clonedExtended.animorph$setPolyMesh(originalExtended.animorph$getPolyMesh());
            clonedExtended.animorph$setTextureDimensions(originalExtended.animorph$getTextureWidth(), originalExtended.animorph$getTextureHeight());
        }

        // Recursion passes the clone as parent, so the copied subtree hangs off the new bone
        // rather than the original.
        for (GeoBone childBone : original.getChildBones()) {
            if (excludedBonesSet.contains(childBone.getName())) {
                continue;
            }

            GeoBone clonedChild = cloneBone(childBone, cloned, excludedBones);

            if (clonedChild != null) {
                cloned.getChildBones().add(clonedChild);
            }
        }

        return cloned;
    }

    public static int convertBlendTime(float blendTime) {
        // Converts seconds to ticks at 20 per second with half-up rounding; for example, 0.25
        // gives 5 and 0.125 gives 3.
        return Math.round(blendTime * 20f);
    }

    /**
     * Returns a packed ARGB int. Unparseable numbers throw NumberFormatException, and a color
     * string without parentheses loses its last character to the substring.
     */
    public static int parseColor(String colorStr) {
        colorStr = colorStr.trim();

        if (colorStr.startsWith("rgba(")) {
            String values = colorStr.substring(5, colorStr.length() - 1);
            String[] parts = values.split(",");

            int r = Integer.parseInt(parts[0].trim());
            int g = Integer.parseInt(parts[1].trim());
            int b = Integer.parseInt(parts[2].trim());

            float alphaFloat = Float.parseFloat(parts[3].trim());
            // Alpha is a 0–1 fraction truncated to 0–255; for example, "rgba(255, 0, 0, 0.5)"
            // gives alpha 127 and 0x7FFF0000.
            int a = (int) (alphaFloat * 255);

            return (a << 24) | (r << 16) | (g << 8) | b;
        }

        if (colorStr.startsWith("rgb(")) {
            String values = colorStr.substring(4, colorStr.length() - 1);
            String[] parts = values.split(",");

            int r = Integer.parseInt(parts[0].trim());
            int g = Integer.parseInt(parts[1].trim());
            int b = Integer.parseInt(parts[2].trim());

            return (0xFF << 24) | (r << 16) | (g << 8) | b;
        }

        if (colorStr.startsWith("#")) {
            String hex = colorStr.substring(1);

            if (hex.length() == 8) {
                // Eight digits are read as AARRGGBB through Long, because values such as
                // "80FF0000" exceed Integer.parseInt's range. The cast then keeps the low 32 bits.
                return (int) Long.parseLong(hex, 16);
            }

            if (hex.length() == 6) {
                return 0xFF000000 | Integer.parseInt(hex, 16);
            }

            if (hex.length() == 3) {
                // Each shorthand digit times 17 repeats the nibble; for example, F becomes 255 and
                // 8 becomes 136 (0x88).
                int r = Integer.parseInt(hex.substring(0, 1), 16) * 17;
                int g = Integer.parseInt(hex.substring(1, 2), 16) * 17;
                int b = Integer.parseInt(hex.substring(2, 3), 16) * 17;

                return (0xFF << 24) | (r << 16) | (g << 8) | b;
            }
        }

        // Any other format, including "#" followed by another digit count, yields opaque black.
        return 0xFF000000;
    }

    /**
     * A sleeping player gets zero, including no config offset. Remote players, and the local
     * player when the camera follows them, get a pose-dependent body offset pushed along the
     * interpolated body yaw. Every non-sleeping player then gets the scaled config offset rotated
     * by that same yaw.
     */
    public static Vec3 updatePositionOffset(AbstractClientPlayer player, float delta, Vec3 configOffset) {
        Minecraft client = Minecraft.getInstance();
        Vec3 offset = Vec3.ZERO;

        if (player.isSleeping()) {
            return offset;
        }

        double x = 0, y = 0, z = 0;

        // Body yaw is interpolated between the previous and current tick by delta.
        double realYaw = Mth.rotLerp(delta, player.yBodyRotO, player.yBodyRot);
        float scale = player.getScale();

        if (!player.isLocalPlayer() || client.getCameraEntity() == player) {
            float bodyOffset;

            if (player.isVisuallySwimming()) {
                player.yBodyRot = player.yHeadRot; // sync directions of player's model parts

                // The previous-tick pitch decides the swim offset: above zero picks 0.6, otherwise
                // 0.5.
                if (player.xRotO > 0) {
                    bodyOffset = SWIM_UP_BODY_OFFSET;
                } else {
                    bodyOffset = SWIM_DOWN_BODY_OFFSET;
                }
            } else if (player.isShiftKeyDown() || player.getPose() == Pose.CROUCHING) { // works for both player and morphed player
                bodyOffset = SNEAK_BODY_OFFSET;
            } else if (player.isPassenger()) {
                // Boats and minecarts keep the rider's own interpolated body yaw. A living mount
                // instead supplies its interpolated body yaw, held within 50 degrees of the
                // rider's yaw.
                if (player.getVehicle() instanceof Boat || player.getVehicle() instanceof Minecart) {
                    realYaw = Mth.rotLerp(delta, player.yBodyRotO, player.yBodyRot);
                } else if (player.getVehicle() instanceof LivingEntity livingEntity) {
                    realYaw = calculateBodyRot(Mth.rotLerp(delta, livingEntity.yBodyRotO, livingEntity.yBodyRot), player.getYRot());
                }
                bodyOffset = IN_VEHICLE_BODY_OFFSET;
            } else {
                // Default offset for standing or walking.
                bodyOffset = 0.25f;
            }

            // For example, at scale 2 the default 0.25 becomes 0.5.
            bodyOffset *= scale;

            // Basic movement offset
            x += bodyOffset * Math.sin(Math.toRadians(realYaw));
            // At yaw 0 this gives x 0 and z −bodyOffset. At yaw 90 it gives x +bodyOffset and z 0.
            z -= bodyOffset * Math.cos(Math.toRadians(realYaw));

            if (player.isVisuallySwimming()) {
                // Vertical shift only happens while visually swimming. For example, underwater
                // with pitch 30 at scale 1, y gains 0.6 × 0.5 = 0.3.
                if (player.xRotO > 0 && player.isUnderWater()) {
                    y += SWIM_UP_BODY_OFFSET * scale * Math.sin(Math.toRadians(player.xRotO));
                } else {
                    y += 0.01f * scale * (-Math.sin(Math.toRadians(player.xRotO)));
                }
            }
        }

        // customized config offset
        var scaledOffset = configOffset.scale(scale); // scale used as multiplier
        // Applies a plain 2D rotation of the config offset's x and z by the yaw. For example, yaw
        // 90 turns config (1, 0, 0) into (0, 0, 1); y only gets scaled.
        var yawRad = Math.toRadians(realYaw);

        double rotatedX = scaledOffset.x * Math.cos(yawRad) - scaledOffset.z * Math.sin(yawRad);
        double rotatedZ = scaledOffset.x * Math.sin(yawRad) + scaledOffset.z * Math.cos(yawRad);

        offset = new Vec3(x + rotatedX, y + scaledOffset.y, z + rotatedZ);

        return offset;
    }

    // Keeps the body rotation within 50 degrees of the rider's head rotation
    private static float calculateBodyRot(float entityBodyRot, float riderHeadRot) {
        // For example, with head 120 and body 0 the difference is 120, so the body becomes 70.
        // With head −170 and body 170 the wrapped difference is 20, so the body stays 170.
        float wrappedHeadRot = Mth.wrapDegrees(riderHeadRot);
        float rotDiff = Mth.wrapDegrees(wrappedHeadRot - entityBodyRot);
        if (Mth.abs(rotDiff) > 50f) {
            entityBodyRot = wrappedHeadRot - 50f * Math.signum(rotDiff);
        }

        entityBodyRot = Mth.wrapDegrees(entityBodyRot);
        return entityBodyRot;
    }

    public static Vec3 vector3ToVec3d(ModelHitbox.Vector3 vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }

    /**
     * Without sitting on a living mount, this is the rider's plain interpolated body yaw. When
     * sitting, the body follows the mount but may not trail the head by more than 85 degrees. Past
     * 50 degrees (2500 is 50 squared), it also turns a fifth of the gap toward the head. For
     * example, head 100 over mount body 0 clamps the gap to 85, giving body 15, then adds 17 for a
     * result of 32.
     */
    public static float getLerpBodyRot(float partialTick, AbstractClientPlayer player, boolean shouldSit) {
        float lerpBodyRot = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        float lerpHeadRot = Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot);
        if (shouldSit && player.getVehicle() instanceof LivingEntity livingentity) {
            lerpBodyRot = Mth.rotLerp(partialTick, livingentity.yBodyRotO, livingentity.yBodyRot);
            float netHeadYaw = lerpHeadRot - lerpBodyRot;
            float clampedHeadYaw = Mth.clamp(Mth.wrapDegrees(netHeadYaw), -85.0F, 85.0F);
            lerpBodyRot = lerpHeadRot - clampedHeadYaw;
            if (clampedHeadYaw * clampedHeadYaw > 2500.0F) {
                lerpBodyRot += clampedHeadYaw * 0.2F;
            }
        }

        return lerpBodyRot;
    }

    public static float getLerpHeadYRot(float partialTick, AbstractClientPlayer player, boolean shouldSit) {
        float lerpBodyRot = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        float lerpHeadRot = Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot);
        // Without sitting on a living mount, the result is just the wrapped head-minus-body gap.
        float netHeadYaw = Mth.wrapDegrees(lerpHeadRot - lerpBodyRot);
        if (shouldSit && player.getVehicle() instanceof LivingEntity livingentity) {
            lerpBodyRot = Mth.rotLerp(partialTick, livingentity.yBodyRotO, livingentity.yBodyRot);
            netHeadYaw = Mth.wrapDegrees(lerpHeadRot - lerpBodyRot);
            float clampedHeadYaw = Mth.clamp(netHeadYaw, -85.0F, 85.0F);
            lerpBodyRot = lerpHeadRot - clampedHeadYaw;
            if (clampedHeadYaw * clampedHeadYaw > 2500.0F) {
                lerpBodyRot += clampedHeadYaw * 0.2F;
            }

            // Recomputed against the adjusted body; continuing the example, head 100 minus body 32
            // gives 68.
            netHeadYaw = Mth.wrapDegrees(lerpHeadRot - lerpBodyRot);
        }

        return netHeadYaw;
    }

    /**
     * A null or empty id set gives an empty set. Otherwise each id yields one controller per entry
     * in its AnimatorControllers registry, each wrapped in BBAnimController. If the registry is
     * absent or empty, the id falls back to a native controller from the animations manager.
     */
    public static Set<AnimationController<IPlayerData>> getRegisteredControllers(Set<String> animatorControllers, IPlayerData animatable) {
        Set<AnimationController<IPlayerData>> controllers = new HashSet<>();

        if (animatorControllers == null || animatorControllers.isEmpty()) {
            return controllers;
        }

        // Register all controllers
        animatorControllers.forEach((controllerId) -> {
            AnimatorControllers ctrlRegistries = AnimorphClient.getAnimationsManager().getAnimatorControllers(controllerId);

            if (ctrlRegistries == null || ctrlRegistries.controllers().isEmpty()) {
                // If animation controller isn't present in AnimatorControllers, try to get default custom animation controller
                AnimorphController customAnimationController = AnimorphClient.getAnimationsManager().getNativeAnimationController(controllerId);

                // If no custom controller is being found return
                if (customAnimationController == null) {
                    // Returning from the lambda skips only this id; ids that match nothing are
                    // ignored.
                    return;
                }

                // Register controller
                controllers.add(customAnimationController.createAnimationController(animatable));
                return;
            }

            ctrlRegistries.controllers().forEach((s, animatorController) -> controllers.add(new BBAnimController(animatorController).createAnimationController(animatable)));
        });

        return controllers;
    }
}
