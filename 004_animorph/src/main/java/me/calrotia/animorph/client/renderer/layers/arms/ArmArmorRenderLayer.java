/*
 * Draws armor on the first-person arm. For each bone the renderer passes in, it finds the bone
 * with the same name in a private copy of the chestplate armor model. It copies the arm model's
 * current bone transforms onto that copy, then renders that bone's cubes once for each layer of
 * the worn item's material. Nothing is drawn unless the morph's first-person property enables
 * equipment.
 */
package me.calrotia.animorph.client.renderer.layers.arms;

import java.util.Optional;

import me.calrotia.animorph.client.interfaces.IPlayerArm;
import me.calrotia.animorph.client.models.ArmModel;
import me.calrotia.animorph.client.models.layers.ArmorModel;
import me.calrotia.animorph.client.utils.GeckoUtils;

import net.minecraft.class_1304;
import net.minecraft.class_1738;
import net.minecraft.class_1741;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3489;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5253;
import net.minecraft.class_742;
import net.minecraft.class_9282;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class ArmArmorRenderLayer extends GeoRenderLayer<IPlayerArm> {
    private final ArmModel model;
    private final ArmorModel.ArmorChestplateModel armorChestplateModel;
    /**
     * Built lazily from the chestplate model on the first renderArmor call and reused afterwards.
     * If cloning yields null, it stays null and is tried again on the next call.
     */
    private BakedGeoModel bakedModel;

    public ArmArmorRenderLayer(GeoRenderer<IPlayerArm> renderer, ArmModel model) {
        super(renderer);
        this.model = model;
        this.armorChestplateModel = new ArmorModel.ArmorChestplateModel();
    }

    @Override
    public void renderForBone(class_4587 poseStack, IPlayerArm animatable, GeoBone bone, class_1921 renderType,
                              class_4597 bufferSource, class_4588 buffer, float partialTick, int packedLight, int packedOverlay) {
        if (!animatable.animorph$getModel().getData().getPlayerMorphInfo().getFirstPersonProperty().showEquipment())
            return;

        // Only slot field_6174 is drawn, so usesInnerModel returns false here and each layer asks
        // method_56693 for its outer texture variant.
        renderArmor(bone, class_1304.field_6174, poseStack, armorChestplateModel, animatable, bufferSource, packedLight, partialTick, packedOverlay);
    }

    private void renderArmor(GeoBone geoBone, class_1304 equipmentSlot, class_4587 poseStack, ArmorModel geoModel, IPlayerArm animatable,
                             class_4597 bufferSource, int packedLight, float partialTick, int packedOverlay) {
        if (geoModel == null) return;

        if (bakedModel == null) {
            BakedGeoModel bakedGeoModel = armorChestplateModel.getBakedModel(animatable);
            bakedModel = GeckoUtils.cloneGeoBakedModel(bakedGeoModel);
        }

        BakedGeoModel bakedGeoModel = bakedModel;
        if (bakedGeoModel == null) return;

        // Bones are matched by name, so an arm bone with no counterpart in the armor model draws
        // nothing.
        Optional<GeoBone> bone = bakedGeoModel.getBone(geoBone.getName());
        if (bone.isEmpty()) return;

        class_742 player = animatable.animorph$getPlayer();
        class_1799 itemStack = player.method_6118(equipmentSlot);
        class_1792 item = itemStack.method_7909();
        if (!(item instanceof class_1738 armorItem)) return;

        // syncArmorAnimation runs only after the clone exists and the slot holds an armor item. It
        // writes every matching bone, not just the one being drawn.
        syncArmorAnimation();

        boolean innerModel = usesInnerModel(equipmentSlot);
        class_1741 armorMaterial = armorItem.method_7686().comp_349();
        // Items in tag field_48803 take their tint from method_57470, with -6265536 as its
        // fallback, passed through method_57174. Every other item uses -1.
        int color = itemStack.method_31573(class_3489.field_48803)
                ? class_5253.class_5254.method_57174(class_9282.method_57470(itemStack, -6265536))
                : -1;

        // One draw per material layer, each with its own texture and render type, all on the same
        // posed bone.
        armorMaterial.comp_2302().forEach(layer -> {
            class_2960 textureId = layer.method_56693(innerModel);
            class_1921 armorLayer = class_1921.method_25448(textureId);
            class_4588 vertexConsumer = bufferSource.getBuffer(armorLayer);
            getRenderer().renderCubesOfBone(poseStack, bone.get(), vertexConsumer, packedLight, packedOverlay, color);
        });
    }

    /**
     * Copies the rotation, position, scale and pivot of every registered arm-model bone onto the
     * same-named bone of bakedModel. Bones the clone lacks are skipped.
     */
    private void syncArmorAnimation() {
        model.getAnimationProcessor().getRegisteredBones().forEach((geoBone) -> {
            GeoBone modelBone = bakedModel.getBone(geoBone.getName()).orElse(null);
            if (modelBone == null) return;

            modelBone.updateRotation(geoBone.getRotX(), geoBone.getRotY(), geoBone.getRotZ());
            modelBone.updatePosition(geoBone.getPosX(), geoBone.getPosY(), geoBone.getPosZ());
            modelBone.updateScale(geoBone.getScaleX(), geoBone.getScaleY(), geoBone.getScaleZ());
            modelBone.updatePivot(geoBone.getPivotX(), geoBone.getPivotY(), geoBone.getPivotZ());
        });
    }

    private boolean usesInnerModel(class_1304 slot) {
        return slot == class_1304.field_6172;
    }
}
