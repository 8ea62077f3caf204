/*
 * Draws an extra GeckoLib model over a morphed player, posed like the morph, when a given item is
 * in a given equipment slot. render gets the baked model of its own ArmorElytraModel and checks
 * the slot. It then copies each bone's rotation, position, scale and pivot from the morph model
 * into it, picks a texture from the player's skin textures and draws through the morph's renderer.
 * The extra model is built once per layer, and its bone values are overwritten on each drawn frame
 * from the morph's current pose.
 */
package me.calrotia.animorph.client.renderer.layers;

import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.models.layers.ArmorModel;

import net.minecraft.class_1304;
import net.minecraft.class_1664;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_742;
import net.minecraft.class_8685;
import net.minecraft.class_918;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class MorphElytraRenderLayer extends GeoRenderLayer<IPlayerMorph> {
    /**
     * Morph model whose animation processor holds the posed bones that syncArmorAnimation copies
     * from.
     */
    private final GeoModel<IPlayerMorph> model;
    private final ArmorModel.ArmorElytraModel elytraModel;

    public MorphElytraRenderLayer(GeoRenderer<IPlayerMorph> geoRenderer, GeoModel<IPlayerMorph> model) {
        super(geoRenderer);
        this.model = model;
        this.elytraModel = new ArmorModel.ArmorElytraModel();
    }

    @Override
    public void render(@NotNull class_4587 poseStack, IPlayerMorph animatable, @NotNull BakedGeoModel bakedModel, @Nullable class_1921 renderType, @NotNull class_4597 bufferSource, @Nullable class_4588 buffer, float partialTick, int packedLight, int packedOverlay) {
        BakedGeoModel bakedGeoModel = elytraModel.getBakedModel(animatable);
        // Nothing is drawn while the elytra model has no baked model, and the player lookups below
        // are skipped.
        if (bakedGeoModel == null) return;

        class_742 player = animatable.animorph$getPlayer();
        class_1799 itemStack = player.method_6118(class_1304.field_6174);
        // Draws only when the stack in slot class_1304.field_6174 matches item
        // class_1802.field_8833; any other stack or an empty slot ends the frame here.
        if (!itemStack.method_31574(class_1802.field_8833)) return;

        class_8685 skinTextures = player.method_52814();

        // Must run before actuallyRender, or the elytra bones would still hold the pose from the
        // last frame that synced them.
        syncArmorAnimation(elytraModel);

        class_2960 textureId = getTextureId(player, skinTextures);
        // Both the consumer and the render call use a render type built from the same texture, and
        // method_7958 of the stack is passed to method_27952. The overlay argument to
        // actuallyRender is the constant class_4608.field_21444 rather than packedOverlay.
        class_4588 vertexConsumer = class_918.method_27952(bufferSource, class_1921.method_25448(textureId), itemStack.method_7958());
        getRenderer().actuallyRender(poseStack, animatable, bakedGeoModel, class_1921.method_25448(textureId), bufferSource, vertexConsumer, true, partialTick, packedLight, class_4608.field_21444, -1);
    }

    /**
     * Texture priority: comp_1628 of the skin textures if it is non-null. Otherwise comp_1627, but
     * only if the player has part field_7559 enabled. Otherwise the elytra model's own texture
     * resource. For example, comp_1628 null and comp_1627 set with that part disabled gives the
     * model's texture.
     */
    private class_2960 getTextureId(class_742 player, class_8685 skinTextures) {
        if (skinTextures.comp_1628() != null) return skinTextures.comp_1628();
        if (skinTextures.comp_1627() != null && player.method_7348(class_1664.field_7559)) return skinTextures.comp_1627();
        return elytraModel.getTextureResource(null);
    }

    /**
     * Bones are matched by name. A bone in the elytra model with no same-named bone in the morph
     * model keeps the values it last had.
     */
    private void syncArmorAnimation(ArmorModel.ArmorElytraModel geoModel) {
        geoModel.getAnimationProcessor().getRegisteredBones().forEach(geoBone -> {
            GeoBone modelBone = model.getAnimationProcessor().getBone(geoBone.getName());
            if (modelBone == null) return;

            geoBone.updateRotation(modelBone.getRotX(), modelBone.getRotY(), modelBone.getRotZ());
            geoBone.updatePosition(modelBone.getPosX(), modelBone.getPosY(), modelBone.getPosZ());
            geoBone.updateScale(modelBone.getScaleX(), modelBone.getScaleY(), modelBone.getScaleZ());
            geoBone.updatePivot(modelBone.getPivotX(), modelBone.getPivotY(), modelBone.getPivotZ());
        });
    }
}
