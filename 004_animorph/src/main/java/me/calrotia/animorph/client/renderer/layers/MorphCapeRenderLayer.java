/*
 * Draws a player's cape on a morph using a dedicated cape ArmorModel. render returns early unless
 * the cape model is baked, the player passes two flag checks, a cape texture exists and the chest
 * slot does not hold class_1802.field_8833. It then picks one of two cape bones depending on
 * whether the chest slot holds anything, copies the morph's cape pose into the cape model and
 * draws it with the cape texture.
 */
package me.calrotia.animorph.client.renderer.layers;

import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.models.layers.ArmorModel;

import net.minecraft.class_1304;
import net.minecraft.class_1664;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_742;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class MorphCapeRenderLayer extends GeoRenderLayer<IPlayerMorph> {

    private final PlayerMorphModel model;
    private final ArmorModel.ArmorCapeModel capeModel;

    public MorphCapeRenderLayer(GeoRenderer<IPlayerMorph> geoRenderer, PlayerMorphModel model) {
        super(geoRenderer);
        this.model = model;

        this.capeModel = new ArmorModel.ArmorCapeModel();
    }

    @Override
    public void render(class_4587 poseStack, IPlayerMorph animatable, BakedGeoModel bakedModel,
                       @Nullable class_1921 renderType, class_4597 bufferSource,
                       @Nullable class_4588 buffer, float partialTick, int packedLight, int packedOverlay) {

        BakedGeoModel bakedGeoModel = this.capeModel.getBakedModel(animatable);
        if (bakedGeoModel == null) return;

        class_742 player = animatable.animorph$getPlayer();
        // method_5767 being true, or method_7348 for class_1664.field_7559 being false, stops the
        // cape from being drawn.
        if (player.method_5767()) return;
        if (!player.method_7348(class_1664.field_7559)) return;

        var skinTextures = player.method_52814();
        if (skinTextures == null) return;
        // The cape texture from the player's skin textures is both the visibility condition and
        // the texture used below, so a null skin textures object or a missing cape texture draws
        // nothing.
        if (skinTextures.comp_1627() == null) return;

        class_1799 itemStack = player.method_6118(class_1304.field_6174);
        if (itemStack.method_31574(class_1802.field_8833)) return;

        // Any non-empty chest stack counts as equipped, whatever the item is.
        boolean equipped = !itemStack.method_7960();
        this.visible(this.capeModel, equipped);

        this.syncArmorAnimation(this.capeModel);

        // The render type is built straight from the cape texture identifier, and packedOverlay is
        // passed through unchanged.
        class_1921 capeLayer = class_1921.method_23572(skinTextures.comp_1627());
        class_4588 vertexConsumer = bufferSource.getBuffer(capeLayer);

        this.getRenderer().actuallyRender(poseStack, animatable, bakedGeoModel,
            capeLayer, bufferSource, vertexConsumer, false, partialTick,
            packedLight, packedOverlay, -1);
    }

    private void visible(ArmorModel.ArmorCapeModel geoModel, boolean equipped) {
        // Exactly one of the two bones is shown: with a chest item "chestplate_cape" is visible
        // and "normal_cape" hidden, and with an empty slot it is the other way round. A bone
        // missing from the model is ignored.
        geoModel.getBone("normal_cape").ifPresent(bone -> bone.setHidden(equipped));
        geoModel.getBone("chestplate_cape").ifPresent(bone -> bone.setHidden(!equipped));
    }

    private void syncArmorAnimation(ArmorModel.ArmorCapeModel geoModel) {
        geoModel.getAnimationProcessor().getRegisteredBones().forEach(geoBone -> {
            // Every bone whose name contains "cape" takes its pose from the morph's single "cape"
            // bone, so "normal_cape" and "chestplate_cape" move identically. Other names are
            // matched exactly.
            var modelBone = this.model.getAnimationProcessor().getBone(
                geoBone.getName().contains("cape") ? "cape" : geoBone.getName()
            );
            if (modelBone == null) return;

            geoBone.updateRotation(modelBone.getRotX(), modelBone.getRotY(), modelBone.getRotZ());
            geoBone.updatePosition(modelBone.getPosX(), modelBone.getPosY(), modelBone.getPosZ());
            geoBone.updateScale(modelBone.getScaleX(), modelBone.getScaleY(), modelBone.getScaleZ());
            geoBone.updatePivot(modelBone.getPivotX(), modelBone.getPivotY(), modelBone.getPivotZ());
        });
    }

}
