/*
 * Draws the player's skin cape on a morph through a GeckoLib cape model with two variants, a plain
 * cape and a cape shaped for a chestplate. render returns early unless the player is visible,
 * shows the cape part, has a cape texture and wears no elytra. It then shows one variant and hides
 * the other, copies the morph's pose onto the cape bones, and draws the model with the cape
 * texture.
 */
package me.calrotia.animorph.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.models.layers.ArmorModel;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class MorphCapeRenderLayer extends GeoRenderLayer<IPlayerMorph> {
    private final PlayerMorphModel model;
    /**
     * Created once; the hidden flags set on its bones persist, so visible runs again on every
     * frame that draws.
     */
    private final ArmorModel.ArmorCapeModel capeModel;

    public MorphCapeRenderLayer(GeoRenderer<IPlayerMorph> geoRenderer, PlayerMorphModel model) {
        super(geoRenderer);
        this.model = model;
        this.capeModel = new ArmorModel.ArmorCapeModel();
    }

    @Override
    public void render(PoseStack poseStack, IPlayerMorph animatable, BakedGeoModel bakedModel, @Nullable RenderType renderType, MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        BakedGeoModel bakedGeoModel = capeModel.getBakedModel(animatable);
        if (bakedGeoModel == null) {
            return;
        }

        AbstractClientPlayer player = animatable.animorph$getPlayer();
        if (player.isInvisible()) {
            return;
        }

        if (!player.isModelPartShown(PlayerModelPart.CAPE)) {
            return;
        }

        PlayerSkin skinTextures = player.getSkin();
        if (skinTextures == null) {
            return;
        }

        if (skinTextures.capeTexture() == null) {
            return;
        }

        ItemStack itemStack = player.getItemBySlot(EquipmentSlot.CHEST);
        if (itemStack.is(Items.ELYTRA)) {
            return;
        }

        // Any non-empty chest stack counts as equipped: chestplate_cape is shown and normal_cape
        // hidden. An empty chest slot shows normal_cape instead.
        boolean equipped = !itemStack.isEmpty();
        this.visible(this.capeModel, equipped);
        syncArmorAnimation(this.capeModel);

        RenderType capeLayer = RenderType.entitySolid(skinTextures.capeTexture());
        VertexConsumer vertexConsumer = bufferSource.getBuffer(capeLayer);

        getRenderer().actuallyRender(poseStack, animatable, bakedGeoModel, capeLayer, bufferSource,
                vertexConsumer, false, partialTick, packedLight, packedOverlay, ~0x0);
    }

    private void visible(ArmorModel.ArmorCapeModel geoModel, boolean equipped) {
        geoModel.getBone("normal_cape").ifPresent(geoBone -> geoBone.setHidden(equipped));
        geoModel.getBone("chestplate_cape").ifPresent(geoBone -> geoBone.setHidden(!equipped));
    }

    /**
     * Bones whose names contain "cape", such as normal_cape and chestplate_cape, both follow the
     * morph's "cape" bone. Other bones follow the morph bone of the same name, and bones with no
     * match are left unchanged.
     */
    private void syncArmorAnimation(ArmorModel.ArmorCapeModel geoModel) {
        geoModel.getAnimationProcessor().getRegisteredBones().forEach(geoBone -> {
            GeoBone modelBone = this.model.getAnimationProcessor().getBone(geoBone.getName().contains("cape") ? "cape" : geoBone.getName());

            if (modelBone == null)
                return;

            geoBone.updateRotation(modelBone.getRotX(), modelBone.getRotY(), modelBone.getRotZ());
            geoBone.updatePosition(modelBone.getPosX(), modelBone.getPosY(), modelBone.getPosZ());
            geoBone.updateScale(modelBone.getScaleX(), modelBone.getScaleY(), modelBone.getScaleZ());
            geoBone.updatePivot(modelBone.getPivotX(), modelBone.getPivotY(), modelBone.getPivotZ());
        });
    }
}
