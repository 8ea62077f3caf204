/*
 * Draws a morphed player's worn armor as a GeckoLib render layer. render runs renderArmor once for
 * each of four equipment slots, each with its own ArmorModel, and renderArmArmor draws a single
 * named bone of the chest armor, using a cloned chest model cached on first use. Both paths first
 * ask the item for a GeckoLib armor renderer; when one is returned they draw its model and texture
 * and stop. Otherwise they draw the material's texture layers, tinting dyed ones, then a trim
 * sprite and an extra overlay pass. Bone transforms are copied between the morph model and the
 * armor model before drawing, and changeStateBone hides or shows bones across all four armor
 * models.
 */
package me.calrotia.animorph.client.renderer.layers;

import java.util.Optional;

import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.models.layers.ArmorModel;
import me.calrotia.animorph.client.renderer.PlayerMorphRenderer;
import me.calrotia.animorph.client.utils.GeckoUtils;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1092;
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
import net.minecraft.class_4608;
import net.minecraft.class_4722;
import net.minecraft.class_572;
import net.minecraft.class_6880;
import net.minecraft.class_742;
import net.minecraft.class_8053;
import net.minecraft.class_9282;
import net.minecraft.class_9334;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.Color;

public class MorphArmorRenderLayer extends GeoRenderLayer<IPlayerMorph> {

    private final PlayerMorphModel model;
    private final ArmorModel.ArmorHeadModel armorHeadModel;
    private final ArmorModel.ArmorChestplateModel armorChestplateModel;
    private final ArmorModel.ArmorLeggingsModel armorLeggingsModel;
    private final ArmorModel.ArmorFeetsModel armorFeetsModel;
    /**
     * Fetched once from the bakery in the constructor and used only to look up trim sprites.
     */
    private final class_1059 armorTrimsAtlas;
    /**
     * Starts null and is filled on the first renderArmArmor call. The clone lets arm poses be
     * written into its bones without touching the chestplate model used by render.
     */
    private BakedGeoModel fpChestBakedModel;

    public MorphArmorRenderLayer(PlayerMorphRenderer geoRenderer, PlayerMorphModel model, class_1092 bakery) {
        super(geoRenderer);
        this.model = model;

        this.armorHeadModel = new ArmorModel.ArmorHeadModel();
        this.armorChestplateModel = new ArmorModel.ArmorChestplateModel();
        this.armorLeggingsModel = new ArmorModel.ArmorLeggingsModel();
        this.armorFeetsModel = new ArmorModel.ArmorFeetsModel();

        this.armorTrimsAtlas = bakery.method_24153(class_4722.field_42071);
    }

    @Override
    public void render(class_4587 poseStack, IPlayerMorph animatable, BakedGeoModel bakedModel,
                       @Nullable class_1921 renderType, class_4597 bufferSource, @Nullable class_4588 buffer,
                       float partialTick, int packedLight, int packedOverlay) {
        renderArmor(class_1304.field_6169, poseStack, this.armorHeadModel, animatable, bufferSource, packedLight, partialTick, packedOverlay);
        renderArmor(class_1304.field_6174, poseStack, this.armorChestplateModel, animatable, bufferSource, packedLight, partialTick, packedOverlay);
        renderArmor(class_1304.field_6172, poseStack, this.armorLeggingsModel, animatable, bufferSource, packedLight, partialTick, packedOverlay);
        renderArmor(class_1304.field_6166, poseStack, this.armorFeetsModel, animatable, bufferSource, packedLight, partialTick, packedOverlay);
    }

    public void renderArmArmor(class_4587 poseStack, GeoBone geoBone, IPlayerMorph animatable, class_4597 bufferSource, int packedLight, float partialTick, int packedOverlay) {

        // If cloning returns null the field stays null, so the clone is attempted again on the
        // next call and the method returns early.
        if (this.fpChestBakedModel == null) {
            BakedGeoModel bakedGeoModel = this.armorChestplateModel.getBakedModel(animatable);
            this.fpChestBakedModel = GeckoUtils.cloneGeoBakedModel(bakedGeoModel);
        }

        class_1304 equipmentSlot = class_1304.field_6174;
        BakedGeoModel bakedGeoModel = this.fpChestBakedModel;
        if (bakedGeoModel == null) return;

        // Only a bone with the same name as the given one is drawn, and the method returns
        // silently when the chest model has no such bone.
        Optional<GeoBone> bone = bakedGeoModel.getBone(geoBone.getName());
        if (bone.isEmpty()) return;

        class_742 player = animatable.animorph$getPlayer();
        class_1799 itemStack = player.method_6118(equipmentSlot);
        class_1792 item = itemStack.method_7909();

        // Returns when the chest slot holds no item of type class_1738, so an empty slot draws
        // nothing.
        if (!(item instanceof class_1738 armorItem)) return;

        // Runs before the renderer check, so the cached clone's bone takes the given bone's pose
        // on both paths.
        this.syncArmArmorAnimation(geoBone);

        class_572<?> geoRender = GeoRenderProvider.of(item).getGeoArmorRenderer(animatable.animorph$getPlayer(), itemStack, equipmentSlot, null);
        if (geoRender != null && geoRender instanceof GeoRenderer<?> geoRenderer) {
            // The bone is looked up again in the item's own baked model, and that model replaces
            // the morph model's state through updateModel. The cast throws if this layer's model
            // is not a PlayerMorphModel.
            GeoModel geoArmor = geoRenderer.getGeoModel();
            bakedGeoModel = geoArmor.getBakedModel(geoArmor.getModelResource(geoRenderer.getAnimatable()));
            bone = bakedGeoModel.getBone(geoBone.getName());
            if (bone.isEmpty()) return;

            ((PlayerMorphModel) this.getGeoModel()).updateModel(bakedGeoModel);

            this.syncArmorAnimation(geoArmor);

            class_2960 textureId = geoArmor.getTextureResource(geoRenderer.getAnimatable());
            class_1921 armorLayer = class_1921.method_25448(textureId);
            class_4588 vertexConsumer = bufferSource.getBuffer(armorLayer);

            // Draws only the matched bone and its children, not the whole armor model.
            this.getRenderer().renderRecursively(poseStack, animatable, bone.get(),
                armorLayer, bufferSource, vertexConsumer, true, partialTick,
                packedLight, class_4608.field_21444, -1);
            // Returning here keeps the material-layer, trim and overlay passes below from drawing
            // a second copy over the item's own model.
            return;
        }

        boolean innerModel = this.usesInnerModel(equipmentSlot);
        class_1741 armorMaterial = armorItem.method_7686().comp_349();

        // Stacks that pass the tag check get their dye color with the alpha forced opaque, falling
        // back to the default -6265536 when no dye is set. Every other stack gets -1.
        int color = itemStack.method_31573(class_3489.field_48803)
            ? Color.ofOpaque(class_9282.method_57470(itemStack, -6265536)).getColor()
            : -1;

        // One pass per texture layer of the material. Only layers whose method_56692 is true
        // receive the dye color, and the rest draw with -1, so an undyed stack draws every layer
        // with -1.
        for (class_1741.class_9196 layer : armorMaterial.comp_2302()) {
            class_2960 textureId = layer.method_56693(innerModel);
            class_1921 armorLayer = class_1921.method_25448(textureId);
            class_4588 vertexConsumer = bufferSource.getBuffer(armorLayer);
            int realColor = layer.method_56692() ? color : -1;

            this.getRenderer().renderRecursively(poseStack, animatable, bone.get(),
                armorLayer, bufferSource, vertexConsumer, true, partialTick,
                packedLight, class_4608.field_21444, realColor);
        }

        class_8053 armorTrim = itemStack.method_57824(class_9334.field_49607);
        if (armorTrim != null) {
            class_6880<class_1741> registryEntry = armorItem.method_7686();
            // innerModel chooses which of the trim's two texture lookups to use; the sprite is
            // then taken from the trim atlas.
            class_1058 sprite = this.armorTrimsAtlas.method_4608(innerModel
                ? armorTrim.method_48434(registryEntry)
                : armorTrim.method_48436(registryEntry));

            class_1921 trimLayer = class_4722
                .method_48480(armorTrim.method_48424().comp_349().comp_1905());

            // The buffer is wrapped through the chosen sprite before drawing, so this pass uses
            // the trim atlas sprite rather than a standalone texture.
            class_4588 vertexConsumer = sprite.method_24108(bufferSource.getBuffer(trimLayer));

            this.getRenderer().renderRecursively(poseStack, animatable, bone.get(),
                trimLayer, bufferSource, vertexConsumer, true, partialTick,
                packedLight, class_4608.field_21444, -1);
        }

        // The extra overlay pass reuses the same bone and is drawn last, after the texture and
        // trim passes.
        if (itemStack.method_7958()) {
            class_1921 grintLayer = class_1921.method_27949();
            this.getRenderer().renderRecursively(poseStack, animatable, bone.get(),
                grintLayer, bufferSource, bufferSource.getBuffer(grintLayer), true, partialTick,
                packedLight, class_4608.field_21444, -1);
        }
    }

    /**
     * Draws the whole armor model for one slot, not a single bone. The steps are the same as in
     * renderArmArmor: item renderer first, then material layers, trim and overlay.
     */
    private void renderArmor(class_1304 equipmentSlot, class_4587 poseStack,
                             ArmorModel geoModel,
                             IPlayerMorph animatable, class_4597 bufferSource,
                             int packedLight, float partialTick, int packedOverlay) {

        // Returns when the slot's model or its baked form is null, which also covers a model that
        // has not baked yet.
        if (geoModel == null) return;
        BakedGeoModel bakedGeoModel = geoModel.getBakedModel(animatable);
        if (bakedGeoModel == null) return;

        class_742 player = animatable.animorph$getPlayer();
        class_1799 itemStack = player.method_6118(equipmentSlot);
        class_1792 item = itemStack.method_7909();

        if (!(item instanceof class_1738 armorItem)) return;

        class_572<?> geoRender = GeoRenderProvider.of(item).getGeoArmorRenderer(animatable.animorph$getPlayer(), itemStack, equipmentSlot, null);
        if (geoRender != null && geoRender instanceof GeoRenderer<?> geoRenderer) {
            GeoModel geoArmor = geoRenderer.getGeoModel();
            // The slot's baked model is replaced by the item's own, and the morph model is updated
            // with it before the pose is copied.
            bakedGeoModel = geoArmor.getBakedModel(geoArmor.getModelResource(geoRenderer.getAnimatable()));

            ((PlayerMorphModel) this.getGeoModel()).updateModel(bakedGeoModel);

            this.syncArmorAnimation(geoArmor);

            class_2960 textureId = geoArmor.getTextureResource(geoRenderer.getAnimatable());
            class_1921 armorLayer = class_1921.method_25448(textureId);
            class_4588 vertexConsumer = bufferSource.getBuffer(armorLayer);

            this.getRenderer().actuallyRender(poseStack, animatable, bakedGeoModel,
                armorLayer, bufferSource, vertexConsumer, true, partialTick,
                packedLight, class_4608.field_21444, -1);
            return;
        }

        // On this path the pose is copied into the slot's own armor model, and it is copied only
        // when the item supplies no GeckoLib renderer.
        this.syncArmorAnimation(geoModel);

        boolean innerModel = this.usesInnerModel(equipmentSlot);
        class_1741 armorMaterial = armorItem.method_7686().comp_349();

        int color = itemStack.method_31573(class_3489.field_48803)
            ? Color.ofOpaque(class_9282.method_57470(itemStack, -6265536)).getColor()
            : -1;

        for (class_1741.class_9196 layer : armorMaterial.comp_2302()) {
            class_2960 textureId = layer.method_56693(innerModel);
            class_1921 armorLayer = class_1921.method_25448(textureId);
            class_4588 vertexConsumer = bufferSource.getBuffer(armorLayer);
            int realColor = layer.method_56692() ? color : -1;

            this.getRenderer().actuallyRender(poseStack, animatable, bakedGeoModel,
                armorLayer, bufferSource, vertexConsumer, true, partialTick,
                packedLight, class_4608.field_21444, realColor);
        }

        class_8053 armorTrim = itemStack.method_57824(class_9334.field_49607);
        if (armorTrim != null) {
            class_6880<class_1741> registryEntry = armorItem.method_7686();
            class_1058 sprite = this.armorTrimsAtlas.method_4608(innerModel
                ? armorTrim.method_48434(registryEntry)
                : armorTrim.method_48436(registryEntry));

            class_1921 trimLayer = class_4722
                .method_48480(armorTrim.method_48424().comp_349().comp_1905());

            class_4588 vertexConsumer = sprite.method_24108(bufferSource.getBuffer(trimLayer));

            this.getRenderer().actuallyRender(poseStack, animatable, bakedGeoModel,
                trimLayer, bufferSource, vertexConsumer, true, partialTick,
                packedLight, class_4608.field_21444, -1);
        }

        if (itemStack.method_7958()) {
            class_1921 grintLayer = class_1921.method_27949();
            this.getRenderer().actuallyRender(poseStack, animatable, bakedGeoModel,
                grintLayer, bufferSource, bufferSource.getBuffer(grintLayer), true, partialTick,
                packedLight, class_4608.field_21444, -1);
        }
    }

    /**
     * For each bone registered in the armor model, finds the morph model's bone with the same name
     * and copies its rotation, position, scale and pivot. Armor bones with no match keep their
     * current values. The copy takes whatever the morph bones hold at call time.
     */
    private void syncArmorAnimation(GeoModel<?> geoModel) {
        geoModel.getAnimationProcessor().getRegisteredBones().forEach(geoBone -> {
            var modelBone = this.model.getAnimationProcessor().getBone(geoBone.getName());
            if (modelBone == null) return;

            geoBone.updateRotation(modelBone.getRotX(), modelBone.getRotY(), modelBone.getRotZ());
            geoBone.updatePosition(modelBone.getPosX(), modelBone.getPosY(), modelBone.getPosZ());
            geoBone.updateScale(modelBone.getScaleX(), modelBone.getScaleY(), modelBone.getScaleZ());
            geoBone.updatePivot(modelBone.getPivotX(), modelBone.getPivotY(), modelBone.getPivotZ());
        });
    }

    /**
     * Copies the opposite way from syncArmorAnimation: the given bone's transform is written into
     * the clone's bone of the same name. It reads fpChestBakedModel without a null check, which
     * renderArmArmor's early return guarantees.
     */
    private void syncArmArmorAnimation(GeoBone geoBone) {
        GeoBone modelBone = this.fpChestBakedModel.getBone(geoBone.getName()).orElse(null);
        if (modelBone == null) return;

        modelBone.updateRotation(geoBone.getRotX(), geoBone.getRotY(), geoBone.getRotZ());
        modelBone.updatePosition(geoBone.getPosX(), geoBone.getPosY(), geoBone.getPosZ());
        modelBone.updateScale(geoBone.getScaleX(), geoBone.getScaleY(), geoBone.getScaleZ());
        modelBone.updatePivot(geoBone.getPivotX(), geoBone.getPivotY(), geoBone.getPivotZ());
    }

    /**
     * True only for the slot that render pairs with the leggings model. That choice selects the
     * inner texture of each layer and the inner trim lookup.
     */
    private boolean usesInnerModel(class_1304 slot) {
        return slot == class_1304.field_6172;
    }

    /**
     * The same bone name is applied to all four armor models, and a model lacking that bone is
     * skipped.
     */
    public void changeStateBone(String boneName, boolean hidden) {
        this.changeStateBone(this.armorHeadModel, boneName, hidden);
        this.changeStateBone(this.armorChestplateModel, boneName, hidden);
        this.changeStateBone(this.armorLeggingsModel, boneName, hidden);
        this.changeStateBone(this.armorFeetsModel, boneName, hidden);
    }

    public void changeStateBone(ArmorModel armorModel, String boneName, boolean hidden) {
        if (armorModel.getBone(boneName).isPresent()) {
            var bone = armorModel.getBone(boneName).get();
            this.setHiddenRecursively(bone, hidden);
        }
    }

    /**
     * Applies the flag to the bone and every descendant, depth first, so hiding a parent also
     * hides the parts attached under it.
     */
    private void setHiddenRecursively(GeoBone bone, boolean hidden) {
        bone.setHidden(hidden);
        for (GeoBone child : bone.getChildBones()) {
            this.setHiddenRecursively(child, hidden);
        }
    }

}
