/*
 * Draws the local player's chest armor over the first-person arm bones by rendering cubes from a
 * private copy of the chestplate's baked model. The renderer calls renderForBone once per arm
 * bone, and it first checks the first-person equipment flag. renderArmor then builds the copy
 * lazily and copies every arm bone's current rotation, position, scale and pivot onto the copy
 * bone of the same name. Finally it draws only the copy bone that matches the arm bone being
 * visited. The copy is held in bakedModel and shared by all later calls.
 */
package me.calrotia.animorph.client.renderer.layers.arms;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Optional;

import me.calrotia.animorph.client.cache.BoneLookupCache;
import me.calrotia.animorph.client.interfaces.IPlayerArm;
import me.calrotia.animorph.client.models.ArmModel;
import me.calrotia.animorph.client.models.layers.ArmorModel;
import me.calrotia.animorph.client.utils.GeckoUtils;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.FastColor;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Renders chest armor onto the bones of the {@link ArmModel} using a cloned
 * baked model of the chestplate, synced to the arm model's bone transforms.
 */
public class ArmArmorRenderLayer extends GeoRenderLayer<IPlayerArm> {

    /**
     * Arm model whose animation processor supplies the live bone transforms that
     * syncArmorAnimation copies.
     */
    private final ArmModel model;
    private final ArmorModel.ArmorChestplateModel armorChestplateModel;
    /**
     * Cloned chestplate model, built on first use and reused afterwards; it stays null, and
     * cloning is retried on the next call, if the clone comes back null.
     */
    private BakedGeoModel bakedModel;

    public ArmArmorRenderLayer(GeoRenderer<IPlayerArm> geoRenderer, ArmModel model) {
        super(geoRenderer);
        this.model = model;
        this.armorChestplateModel = new ArmorModel.ArmorChestplateModel();
    }

    @Override
    public void renderForBone(PoseStack poseStack, IPlayerArm animatable, GeoBone bone, RenderType renderType,
                              MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // Skips all armor drawing when the morph's first-person settings hide equipment.
        if (!animatable.animorph$getModel().getData().getPlayerMorphInfo().getFirstPersonProperty().showEquipment())
            return;

        renderArmor(bone, EquipmentSlot.CHEST, poseStack, armorChestplateModel, animatable, bufferSource, packedLight, partialTick, packedOverlay);
    }

    private void renderArmor(GeoBone geoBone, EquipmentSlot equipmentSlot, PoseStack poseStack, ArmorModel geoModel, IPlayerArm animatable, MultiBufferSource bufferSource, int packedLight, float partialTick, int packedOverlay) {
        if (geoModel == null)
            return;

        if (this.bakedModel == null) {
            BakedGeoModel bakedGeoModel = this.armorChestplateModel.getBakedModel(animatable);
            this.bakedModel = GeckoUtils.cloneGeoBakedModel(bakedGeoModel);
        }

        BakedGeoModel bakedGeoModel = this.bakedModel;
        if (bakedGeoModel == null)
            return;

        // Bones are matched by name, so an arm bone with no same-named bone in the armor copy
        // draws nothing.
        Optional<GeoBone> bone = BoneLookupCache.getBone(bakedGeoModel, geoBone.getName());
        if (bone.isEmpty())
            return;

        AbstractClientPlayer player = animatable.animorph$getPlayer();
        ItemStack itemStack = player.getItemBySlot(equipmentSlot);
        Item item = itemStack.getItem();
        // A slot holding an empty stack or any item that is not an ArmorItem draws nothing.
        if (! (item instanceof ArmorItem armorItem))
            return;

        // Runs before drawing so the copy bone carries this frame's arm pose; without it the armor
        // cubes would keep whatever transform they last had.
        syncArmorAnimation();

        // Always false here because only the chest slot is passed, so layer.texture picks the
        // outer-layer texture.
        boolean innerModel = usesInnerModel(equipmentSlot);
        ArmorMaterial armorMaterial = armorItem.getMaterial().value();
        // Dyeable items use their stored dye or the fixed fallback, forced to full alpha; other
        // items get -1, which is 0xFFFFFFFF with every channel at maximum.
        int color =
                itemStack.is(ItemTags.DYEABLE)
                        ? FastColor.ARGB32.opaque(DyedItemColor.getOrDefault(itemStack, -6265536))
                        : -1;

        // Each material layer gets its own cutout, no-cull render type and buffer, and the same
        // bone cubes are drawn once per layer with the same color.
        armorMaterial.layers().forEach(layer -> {
            ResourceLocation textureId = layer.texture(innerModel);
            RenderType armorLayer = RenderType.armorCutoutNoCull(textureId);
            VertexConsumer vertexConsumer = bufferSource.getBuffer(armorLayer);

            this.getRenderer().renderCubesOfBone(
                    poseStack,
                    bone.get(),
                    vertexConsumer,
                    packedLight,
                    packedOverlay,
                    color
            );
        });
    }

    /**
     * For every bone registered with the arm model's animation processor, copies all four
     * transform groups onto the same-named bone of the cached copy and skips bones that have no
     * counterpart. It relies on bakedModel being non-null, which renderArmor checks before calling
     * it.
     */
    private void syncArmorAnimation() {
        this.model.getAnimationProcessor().getRegisteredBones().forEach(geoBone -> {
            GeoBone modelBone = BoneLookupCache.getBone(
                    this.bakedModel,
                    geoBone.getName()
            ).orElse(null);

            if (modelBone == null)
                return;

            modelBone.updateRotation(
                    geoBone.getRotX(),
                    geoBone.getRotY(),
                    geoBone.getRotZ()
            );

            modelBone.updatePosition(
                    geoBone.getPosX(),
                    geoBone.getPosY(),
                    geoBone.getPosZ()
            );

            modelBone.updateScale(
                    geoBone.getScaleX(),
                    geoBone.getScaleY(),
                    geoBone.getScaleZ()
            );

            modelBone.updatePivot(
                    geoBone.getPivotX(),
                    geoBone.getPivotY(),
                    geoBone.getPivotZ()
            );
        });
    }

    /**
     * True only for the leggings slot.
     */
    private boolean usesInnerModel(EquipmentSlot slot) {
        return slot == EquipmentSlot.LEGS;
    }
}
