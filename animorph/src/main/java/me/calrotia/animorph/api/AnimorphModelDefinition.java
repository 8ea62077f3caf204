package me.calrotia.animorph.api;

import java.util.List;
import java.util.Map;

import me.calrotia.animorph.common.constants.EquipmentType;
import me.calrotia.animorph.common.constants.HitboxPoseType;

/**
 * A model another mod registers through {@link IMorphAPI#registerModel}: its contents are given
 * as text (geometry and animation JSON) and bytes (the texture) rather than as files.
 */
public interface AnimorphModelDefinition {
    String getModelId();

    String getDisplayName();

    String getModelContent();

    String getSlimModelContent();

    String getAnimationContent();

    byte[] getTextureBytes();

    String getTextureAnimation();

    Iterable<AnimorphLayerDefinition> getLayers();

    Map<EquipmentType, String> getEquipmentContents();

    Map<String, Map<EquipmentType, String>> getItemEquipmentContents();

    List<AnimorphControllerDefinition> getAnimationControllers();

    List<AnimorphControllerDefinition> getFpAnimationControllers();

    /**
     * May be null for the default first-person settings.
     */
    IFirstPersonProperty getFirstPersonProperty();

    /**
     * Hitbox geometry JSON by pose, with "hitbox" and "eye_height" bones.
     */
    Map<HitboxPoseType, String> getHitboxContents();

    boolean isLayer();

    String getRenderType();

    Map<String, String> getTextPlaceholders();

    boolean isHideNametag();
}
