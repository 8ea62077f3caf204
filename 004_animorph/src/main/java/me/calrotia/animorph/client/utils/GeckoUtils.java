/*
 * Static helpers for the client's GeckoLib models: reading text cubes and placeholders from baked
 * models, copying a model's bone tree without named bones, parsing colour strings into packed ARGB
 * ints, computing a per-frame position offset and body and head yaw for a player, and building the
 * animation controllers listed under a set of ids. The methods hold no state of their own. The one
 * write to an outside object is to the player's field_6283 in updatePositionOffset.
 * cloneGeoBakedModel drives cloneBone recursively, and updatePositionOffset relies on
 * calculateBodyRot and the body-offset constants at the end.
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
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.geo.BakedGeoModelAccess;
import me.calrotia.animorph.client.interfaces.geo.GeoCubeAccess;
import me.calrotia.animorph.client.models.controllers.AnimatorControllers;
import me.calrotia.animorph.common.models.ModelHitbox;

import net.minecraft.class_1309;
import net.minecraft.class_1690;
import net.minecraft.class_1695;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_742;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public class GeckoUtils {

    /**
     * Each of the four text accessors returns null when the model does not implement
     * BakedGeoModelAccess, so callers must null-check the result rather than expect an empty map
     * or set.
     */
    public static Map<String, GeoCubeAccess> getTextCubes(BakedGeoModel bakedGeoModel) {
        if (bakedGeoModel instanceof BakedGeoModelAccess bakedGeoModelAccess) {
            return bakedGeoModelAccess.getAnimorph$textCubes();
        }

        return null;
    }

    public static Set<GeoCubeAccess> getTextCubes(BakedGeoModel bakedGeoModel, String boneName) {
        if (bakedGeoModel instanceof BakedGeoModelAccess bakedGeoModelAccess) {
            return bakedGeoModelAccess.animorph$getTextCubesByGeoBone(boneName);
        }

        return null;
    }

    public static GeoCubeAccess getTextPlaceholder(BakedGeoModel bakedGeoModel, String placeholder) {
        if (bakedGeoModel instanceof BakedGeoModelAccess bakedGeoModelAccess) {
            return bakedGeoModelAccess.animorph$getPlaceholder(placeholder);
        }

        return null;
    }

    public static Set<GeoCubeAccess> getTextPlaceholders(BakedGeoModel bakedGeoModel, String boneName) {
        if (bakedGeoModel instanceof BakedGeoModelAccess bakedGeoModelAccess) {
            return bakedGeoModelAccess.animorph$getPlaceholdersByGeoBone(boneName);
        }

        return null;
    }

    /**
     * Builds a new model that has the original's properties and a fresh bone list. The placeholder
     * and text-cube maps are copied entry by entry, so their values are shared with the original.
     * A bone whose name is in excludedBones is dropped together with its whole subtree. A null
     * original gives null.
     */
    public static BakedGeoModel cloneGeoBakedModel(BakedGeoModel original, String... excludedBones) {
        if (original == null) {
            return null;
        }

        BakedGeoModel cloned = new BakedGeoModel(new ArrayList<>(), original.properties());

        // Both instance checks must pass; otherwise the clone keeps whatever placeholder and
        // text-cube maps its constructor gives it.
        if (original instanceof BakedGeoModelAccess bakedGeoModelAccess && cloned instanceof BakedGeoModelAccess clonedAccess) {
            clonedAccess.animorph$getPlaceholders().putAll(bakedGeoModelAccess.animorph$getPlaceholders());
            clonedAccess.getAnimorph$textCubes().putAll(bakedGeoModelAccess.getAnimorph$textCubes());
        }

        Set<String> excludedBonesSet = Sets.newHashSet(excludedBones);

        // Deep clone top level bones
        for (GeoBone bone : original.topLevelBones()) {
            if (excludedBonesSet.contains(bone.getName())) {
                continue; // Skip this bone
            }

            GeoBone clonedBone = cloneBone(bone, excludedBones);
            // cloneBone returns null for a bone without an initial snapshot, so that bone and all
            // of its descendants are left out of the clone.
            if (clonedBone != null) {
                cloned.topLevelBones().add(clonedBone);
            }
        }

        return cloned;
    }

    /**
     * The clone's parent is the original bone's parent, not the cloned parent, so cloned children
     * still point into the source tree. Rotation, position and scale are taken from the initial
     * snapshot, while the pivot comes from the bone's current getters.
     */
    public static GeoBone cloneBone(GeoBone original, String... excludedBones) {
        GeoBone cloned = new GeoBone(original.getParent(), original.getName(), original.getMirror(), original.getInflate(), original.shouldNeverRender(), original.getReset());
        // The exclusion set is rebuilt at every level of recursion from the same varargs array,
        // which is passed down unchanged.
        Set<String> excludedBonesSet = Sets.newHashSet(excludedBones);

        BoneSnapshot snapshot = original.getInitialSnapshot();

        // The snapshot is checked only after the new bone has been constructed; a missing snapshot
        // discards that bone and ends recursion for this branch.
        if (snapshot == null) {
            return null;
        }

        cloned.setRotX(snapshot.getRotX());
        cloned.setRotY(snapshot.getRotY());
        cloned.setRotZ(snapshot.getRotZ());

        cloned.setPosX(snapshot.getOffsetX());
        cloned.setPosY(snapshot.getOffsetY());
        cloned.setPosZ(snapshot.getOffsetZ());

        cloned.setScaleX(snapshot.getScaleX());
        cloned.setScaleY(snapshot.getScaleY());
        cloned.setScaleZ(snapshot.getScaleZ());

        cloned.updatePivot(original.getPivotX(), original.getPivotY(), original.getPivotZ());

        // Cubes are shared with the original, not deep cloned
        cloned.getCubes().addAll(new ArrayList<>(original.getCubes()));

        // Recursively clone child bones
        for (GeoBone childBone : original.getChildBones()) {
            if (excludedBonesSet.contains(childBone.getName())) {
                continue; // Skip this child bone
            }

            GeoBone clonedChild = cloneBone(childBone, excludedBones);
            if (clonedChild != null) {
                cloned.getChildBones().add(clonedChild);
            }
        }

        return cloned;
    }

    /**
     * Multiplies by 20 and rounds to the nearest int: 0.25 gives 5, 0.03 gives 1 (0.6 rounds up),
     * and 0 gives 0.
     */
    public static int convertBlendTime(float blendTime) {
        return Math.round(blendTime * 20);
    }

    /**
     * Packs colours as alpha in bits 24 to 31, then red, green and blue. Malformed numbers or too
     * few components throw from parseInt, parseFloat or the array index, and any unrecognised
     * prefix yields 0xFF000000.
     */
    public static int parseColor(String colorStr) {
        colorStr = colorStr.trim();

        if (colorStr.startsWith("rgba(")) {
            // The substring drops the five-character prefix and the last character, whatever it
            // is, so a closing parenthesis is expected there.
            String values = colorStr.substring(5, colorStr.length() - 1);
            String[] parts = values.split(",");
            int r = Integer.parseInt(parts[0].trim());
            int g = Integer.parseInt(parts[1].trim());
            int b = Integer.parseInt(parts[2].trim());
            float alphaFloat = Float.parseFloat(parts[3].trim());
            // Alpha is truncated, not rounded: 0.5 gives 127 and 1.0 gives 255.
            int a = (int) (alphaFloat * 255);

            return (a << 24) | (r << 16) | (g << 8) | b;

        } else if (colorStr.startsWith("rgb(")) {
            String values = colorStr.substring(4, colorStr.length() - 1);
            String[] parts = values.split(",");
            int r = Integer.parseInt(parts[0].trim());
            int g = Integer.parseInt(parts[1].trim());
            int b = Integer.parseInt(parts[2].trim());

            return (255 << 24) | (r << 16) | (g << 8) | b;

        } else if (colorStr.startsWith("#")) { // Hexadecimal
            String hex = colorStr.substring(1);

            if (hex.length() == 8) { // Eight digits, used as the packed value directly
                // Parsed as a long because values above 7FFFFFFF overflow Integer.parseInt; the
                // cast keeps the low 32 bits, so FF00FF00 becomes 0xFF00FF00.
                return (int) Long.parseLong(hex, 16);
            } else if (hex.length() == 6) { // RRGGBB
                return 0xFF000000 | Integer.parseInt(hex, 16);
            } else if (hex.length() == 3) { // RGB
                // Multiplying a single hex digit by 17 repeats it: f gives 255 and 8 gives 136, so
                // #f80 equals #ff8800.
                int r = Integer.parseInt(hex.substring(0, 1), 16) * 17;
                int g = Integer.parseInt(hex.substring(1, 2), 16) * 17;
                int b = Integer.parseInt(hex.substring(2, 3), 16) * 17;
                return 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }

        return 0xFF000000;
    }

    /**
     * Returns a world-space offset built from two parts. One is a state-dependent body offset
     * pushed along realYaw, plus a vertical term while method_20232 holds. The other is
     * configOffset scaled by method_55693 and rotated by the same yaw. When method_6113 is true,
     * class_243.field_1353 is returned as is.
     */
    public static class_243 updatePositionOffset(class_742 abstractClientPlayer, float ticks, class_243 configOffset) {
        class_310 minecraft = class_310.method_1551();
        class_243 offset = class_243.field_1353;

        if (abstractClientPlayer.method_6113()) {
            return offset;
        }

        double x = 0;
        double y = 0;
        double z = 0;

        // realYaw is read before the swimming branch overwrites field_6283, so that overwrite
        // affects later readers, not this call.
        double realYaw = class_3532.method_17821(ticks, abstractClientPlayer.field_6220, abstractClientPlayer.field_6283);

        float scale = abstractClientPlayer.method_55693();

        // posição do jogador
        if (!abstractClientPlayer.method_7340() || minecraft.method_1560() == abstractClientPlayer) {
            // The first matching state sets bodyOffset: method_20232 gives 0.6 or 0.5 by the sign
            // of field_6004, sneaking or pose field_18081 gives 0.27, a vehicle gives 0.2, and
            // otherwise 0.25.
            float bodyOffset;

            // This branch overwrites the player's field_6283 with field_6241.
            if (abstractClientPlayer.method_20232()) {
                abstractClientPlayer.field_6283 = abstractClientPlayer.field_6241;

                if (abstractClientPlayer.field_6004 > 0) {
                    bodyOffset = SWIM_UP_BODY_OFFSET;
                } else {
                    bodyOffset = SWIM_DOWN_BODY_OFFSET;
                }
            } else if (abstractClientPlayer.method_5715() || abstractClientPlayer.method_18376() == class_4050.field_18081) {
                bodyOffset = SNEAK_BODY_OFFSET;
            } else if (abstractClientPlayer.method_5782()) {
                bodyOffset = IN_VEHICLE_BODY_OFFSET;

                // For the class_1690 and class_1695 vehicles the player's own yaw is kept. For any
                // other class_1309 vehicle, the vehicle's body yaw is used, held within 50 degrees
                // of the player's method_36454.
                if (abstractClientPlayer.method_5854() instanceof class_1690 || abstractClientPlayer.method_5854() instanceof class_1695) {
                    realYaw = class_3532.method_17821(ticks, abstractClientPlayer.field_6220, abstractClientPlayer.field_6283);
                } else if (abstractClientPlayer.method_5854() instanceof class_1309 livingEntity) {
                    realYaw = calculateBodyRot(class_3532.method_17821(ticks, livingEntity.field_6220, livingEntity.field_6283), abstractClientPlayer.method_36454());
                }
            } else {
                bodyOffset = 0.25f;
            }

            bodyOffset = bodyOffset * scale;

            // With yaw 90, bodyOffset 0.25 and scale 1, x grows by 0.25 and z changes by about 0.
            // With yaw 0, z drops by 0.25.
            x += bodyOffset * Math.sin(Math.toRadians(realYaw));
            z -= bodyOffset * Math.cos(Math.toRadians(realYaw));

            // swimming offset
            if (abstractClientPlayer.method_20232()) {
                // With field_6004 at 30, scale 1 and both conditions true, y grows by 0.6 times
                // sin 30, which is 0.3. Otherwise only a 0.01-scaled term of the opposite sign is
                // added.
                if (abstractClientPlayer.field_6004 > 0 && abstractClientPlayer.method_5869()) {
                    y += SWIM_UP_BODY_OFFSET * scale * Math.sin(Math.toRadians(abstractClientPlayer.field_6004));
                } else {
                    y += 0.01f * scale * -Math.sin(Math.toRadians(abstractClientPlayer.field_6004));
                }
            }
        }

        class_243 scaledOffset = configOffset.method_1021(scale);
        double yawRad = Math.toRadians(realYaw);
        // This is a plain 2D rotation of the scaled config offset by the yaw; the vertical part is
        // only scaled. Config (1, 0, 0) at yaw 90 becomes about (0, 0, 1).
        double rotatedX = (scaledOffset.field_1352 * Math.cos(yawRad) - scaledOffset.field_1350 * Math.sin(yawRad));
        double rotatedZ = (scaledOffset.field_1352 * Math.sin(yawRad) + scaledOffset.field_1350 * Math.cos(yawRad));

        offset = new class_243(x + rotatedX, y + scaledOffset.field_1351, z + rotatedZ);

        return offset;
    }

    /**
     * Keeps the vehicle's body yaw within 50 degrees of the rider's head yaw. For example, if
     * riderHeadRot is 100 and rotDiff comes out 70, with method_15379 above 50, the body becomes
     * 100 minus 50, which is 50.
     */
    private static float calculateBodyRot(float entityBodyRot, float riderHeadRot) {
        riderHeadRot = class_3532.method_15393(riderHeadRot);
        float rotDiff = class_3532.method_15393(riderHeadRot - entityBodyRot);
        if (class_3532.method_15379(rotDiff) > 50f) {
            entityBodyRot = riderHeadRot - 50f * Math.signum(rotDiff);
        }
        entityBodyRot = class_3532.method_15393(entityBodyRot);
        return entityBodyRot;
    }

    public static class_243 vector3ToVec3d(ModelHitbox.Vector3 vector) {
        return new class_243(vector.x(), vector.y(), vector.z());
    }

    /**
     * Without sitting on a class_1309, this is just the player's own interpolated body yaw. When
     * sitting, the head-minus-body angle is held to the range -85 to 85 and the body is placed
     * that far from the head. When that angle is above 50 in size (its square above 2500), the
     * body turns back 20 percent toward the head: clamped 60 gives head minus 48.
     */
    public static float getLerpBodyRot(float partialTicks, class_742 player, boolean shouldSit){
        float lerpBodyRot = class_3532.method_17821(partialTicks, player.field_6220, player.field_6283);
        float lerpHeadRot = class_3532.method_17821(partialTicks, player.field_6259, player.field_6241);
        if (shouldSit && player.method_5854() instanceof class_1309 livingentity) {
            lerpBodyRot = class_3532.method_17821(partialTicks, livingentity.field_6220, livingentity.field_6283);
            float netHeadYaw = lerpHeadRot - lerpBodyRot;
            float clampedHeadYaw = class_3532.method_15393(netHeadYaw);
            if (clampedHeadYaw < -85.0F) {
                clampedHeadYaw = -85.0F;
            }

            if (clampedHeadYaw >= 85.0F) {
                clampedHeadYaw = 85.0F;
            }

            lerpBodyRot = lerpHeadRot - clampedHeadYaw;
            if (clampedHeadYaw * clampedHeadYaw > 2500.0F) {
                lerpBodyRot += clampedHeadYaw * 0.2F;
            }
        }
        return lerpBodyRot;
    }

    /**
     * Shares getLerpBodyRot's sitting logic but returns head minus body. Standing, that difference
     * is not clamped; sitting with clamped 60 returns 48, and with clamped 30 returns 30.
     */
    public static float getLerpHeadYRot(float partialTicks, class_742 player, boolean shouldSit){
        float lerpBodyRot = class_3532.method_17821(partialTicks, player.field_6220, player.field_6283);
        float lerpHeadRot = class_3532.method_17821(partialTicks, player.field_6259, player.field_6241);
        float netHeadYaw = lerpHeadRot - lerpBodyRot;

        if (shouldSit && player.method_5854() instanceof class_1309 livingentity) {
            lerpBodyRot = class_3532.method_17821(partialTicks, livingentity.field_6220, livingentity.field_6283);
            netHeadYaw = lerpHeadRot - lerpBodyRot;
            float clampedHeadYaw = class_3532.method_15393(netHeadYaw);
            if (clampedHeadYaw < -85.0F) {
                clampedHeadYaw = -85.0F;
            }

            if (clampedHeadYaw >= 85.0F) {
                clampedHeadYaw = 85.0F;
            }

            lerpBodyRot = lerpHeadRot - clampedHeadYaw;
            if (clampedHeadYaw * clampedHeadYaw > 2500.0F) {
                lerpBodyRot += clampedHeadYaw * 0.2F;
            }

            netHeadYaw = lerpHeadRot - lerpBodyRot;
        }
        return netHeadYaw;
    }

    /**
     * Returns a new set that is empty for null or empty input. Each id first looks up its animator
     * controllers and adds one BBAnimController-built controller for each entry. Only when that
     * lookup is null or empty does it fall back to the native controller, and ids with neither are
     * skipped.
     */
    public static Set<AnimationController<IPlayerData>> getRegisteredControllers(Set<String> animatorControllers, IPlayerData animatable) {
        Set<AnimationController<IPlayerData>> controllers = new HashSet<>();

        if (animatorControllers == null || animatorControllers.isEmpty()) {
            return controllers;
        }

        animatorControllers.forEach(controllerId -> {
            AnimatorControllers ctrlRegistries = AnimorphClient.getAnimationsManager().getAnimatorControllers(controllerId);

            if (ctrlRegistries == null || ctrlRegistries.controllers().isEmpty()) {
                AnimorphController customAnimationController = AnimorphClient.getAnimationsManager().getNativeAnimationController(controllerId);

                if (customAnimationController == null) {
                    return;
                }

                controllers.add(customAnimationController.createAnimationController(animatable));

                return;
            }

            ctrlRegistries.controllers().forEach((s, animatorController) -> {
                controllers.add(new BBAnimController(animatorController).createAnimationController(animatable));
            });
        });

        return controllers;
    }

    /**
     * Body offsets per movement state, multiplied by the player's method_55693 scale before use;
     * the default state's 0.25 is written inline in updatePositionOffset.
     */
    public static final float SNEAK_BODY_OFFSET = 0.27f;
    public static final float SWIM_UP_BODY_OFFSET = 0.6f;
    public static final float SWIM_DOWN_BODY_OFFSET = 0.5f;
    public static final float IN_VEHICLE_BODY_OFFSET = 0.2f;
}
