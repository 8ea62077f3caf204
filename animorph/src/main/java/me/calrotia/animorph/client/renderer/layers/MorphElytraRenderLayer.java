/*
 * Draws an elytra on a morphed player, but only while the chest slot holds an elytra. Each frame
 * the elytra model's bones take their transforms from the morph's animated model, matched by bone
 * name, so the wings follow the current pose. The texture is chosen in this order: the skin's
 * elytra texture, then a cape the player has shown, then the elytra model's own default. The baked
 * elytra geometry is then drawn through the parent renderer with an armor cutout render type, and
 * the buffer gets a glint when the stack has foil.
 */
package me.calrotia.animorph.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.models.layers.ArmorModel;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class MorphElytraRenderLayer extends GeoRenderLayer<IPlayerMorph> {

    /**
     * Source of the animated bone transforms that the elytra copies each render.
     */
    private final GeoModel<IPlayerMorph> model;
    /**
     * Built once per layer; syncArmorAnimation overwrites its bone transforms on every render
     * call.
     */
    private final ArmorModel.ArmorElytraModel elytraModel;

    public MorphElytraRenderLayer(GeoRenderer<IPlayerMorph> entityRendererIn, GeoModel<IPlayerMorph> model) {
        super(entityRendererIn);
        this.model = model;
        this.elytraModel = new ArmorModel.ArmorElytraModel();
    }

    @Override
    public void render(PoseStack poseStack, IPlayerMorph animatable, BakedGeoModel bakedModel, @Nullable RenderType renderType, MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // No baked elytra geometry means nothing to draw, so this returns before the player is
        // even looked up.
        BakedGeoModel bakedGeoModel = this.elytraModel.getBakedModel(animatable);
        if (bakedGeoModel == null) return;

        final AbstractClientPlayer player = animatable.animorph$getPlayer();

        final ItemStack itemStack = player.getItemBySlot(EquipmentSlot.CHEST);
        // Any other chest item, including an empty slot, skips drawing.
        if (!itemStack.is(Items.ELYTRA)) return;

        final PlayerSkin skinTextures = player.getSkin();

        // This must run before actuallyRender; without it the elytra bones would keep stale or
        // default transforms and fail to follow the morph's pose.
        syncArmorAnimation(this.elytraModel);

        final ResourceLocation textureId = getTextureId(player, skinTextures);
        // getArmorFoilBuffer layers the glint over the armor buffer only when hasFoil is true.
        final VertexConsumer vertexConsumer = ItemRenderer.getArmorFoilBuffer(bufferSource, RenderType.armorCutoutNoCull(textureId), itemStack.hasFoil());

        // The overlay is forced to NO_OVERLAY instead of packedOverlay, and -1 is passed as the
        // ARGB color (all bits set, opaque white), so the texture is not tinted.
        this.getRenderer().actuallyRender(poseStack, animatable, bakedGeoModel, RenderType.armorCutoutNoCull(textureId), bufferSource, vertexConsumer, true, partialTick, packedLight, OverlayTexture.NO_OVERLAY, -1);
    }

    /**
     * Returns the first match: a skin elytra texture wins even when a cape is present.
     */
    private ResourceLocation getTextureId(AbstractClientPlayer player, PlayerSkin skinTextures) {
        if (skinTextures.elytraTexture() != null) return skinTextures.elytraTexture();
        // A cape is used only when the player has the CAPE model part enabled; a hidden cape falls
        // through to the default.
        if (skinTextures.capeTexture() != null && player.isModelPartShown(PlayerModelPart.CAPE)) return skinTextures.capeTexture();
        return this.elytraModel.getTextureResource(null);
    }

    /**
     * Bones of the elytra model with no same-named bone in the morph model are skipped and keep
     * their current transforms; matched bones copy rotation, position, scale and pivot.
     */
    private void syncArmorAnimation(ArmorModel.ArmorElytraModel geoModel) {
        geoModel.getAnimationProcessor().getRegisteredBones().forEach(geoBone -> {
            GeoBone modelBone = this.model.getAnimationProcessor().getBone(geoBone.getName());
            if (modelBone == null) return;

            geoBone.updateRotation(modelBone.getRotX(), modelBone.getRotY(), modelBone.getRotZ());
            geoBone.updatePosition(modelBone.getPosX(), modelBone.getPosY(), modelBone.getPosZ());
            geoBone.updateScale(modelBone.getScaleX(), modelBone.getScaleY(), modelBone.getScaleZ());
            geoBone.updatePivot(modelBone.getPivotX(), modelBone.getPivotY(), modelBone.getPivotZ());
        });
    }
}
