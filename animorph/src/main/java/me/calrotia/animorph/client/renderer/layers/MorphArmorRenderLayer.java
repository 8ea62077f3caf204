/*
 * Draws the player's equipped armor onto a morph's GeckoLib model, both for the full body and for
 * single arm bones in first person. For each slot it reads the player's stack, skips anything that
 * is not an ArmorItem, then picks a path. If a GeckoLib armor renderer is supplied for the item,
 * that renderer's own model and texture are drawn. In renderArmor, an AnimorphArmorRenderer found
 * through Fabric's registry draws the piece itself. Otherwise this layer's ArmorModel is drawn
 * once per material layer, then trim, then glint. Before drawing, bone transforms are copied onto
 * the armor model so the armor follows the morph's current pose.
 */
package me.calrotia.animorph.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Optional;

import me.calrotia.animorph.client.api.AnimorphArmorRenderer;
import me.calrotia.animorph.client.cache.BoneLookupCache;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.models.layers.ArmorModel;
import me.calrotia.animorph.client.renderer.PlayerMorphRenderer;
import me.calrotia.animorph.client.utils.GeckoUtils;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.armortrim.TrimPattern;
import net.minecraft.world.item.component.DyedItemColor;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.Color;

public class MorphArmorRenderLayer extends GeoRenderLayer<IPlayerMorph> {
    /**
     * Morph model whose animation processor supplies, by bone name, the transforms copied onto
     * armor models in syncArmorAnimation.
     */
    private final PlayerMorphModel model;
    private final ArmorModel.ArmorHeadModel armorHeadModel;
    private final ArmorModel.ArmorChestplateModel armorChestplateModel;
    private final ArmorModel.ArmorLeggingsModel armorLeggingsModel;
    private final ArmorModel.ArmorFeetsModel armorFeetsModel;
    /**
     * Atlas that trim sprites are taken from; it is fetched once, at construction.
     */
    private final TextureAtlas armorTrimsAtlas;
    /**
     * Baked chestplate model built on the first renderArmArmor call and reused after that;
     * syncArmArmorAnimation writes arm poses onto its bones. While it is null, each call tries to
     * build it again.
     */
    private BakedGeoModel fpChestBakedModel;

    /**
     * One ArmorModel per slot is created here and kept for the layer's lifetime, so bones hidden
     * through changeStateBone stay hidden on later frames.
     */
    public MorphArmorRenderLayer(PlayerMorphRenderer geoRenderer, PlayerMorphModel model, ModelManager bakery) {
        super(geoRenderer);
        this.model = model;
        this.armorHeadModel = new ArmorModel.ArmorHeadModel();
        this.armorChestplateModel = new ArmorModel.ArmorChestplateModel();
        this.armorLeggingsModel = new ArmorModel.ArmorLeggingsModel();
        this.armorFeetsModel = new ArmorModel.ArmorFeetsModel();
        this.armorTrimsAtlas = bakery.getAtlas(Sheets.ARMOR_TRIMS_SHEET);
    }

    @Override
    public void render(PoseStack poseStack, IPlayerMorph animatable, BakedGeoModel bakedModel, @Nullable RenderType renderType, MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        renderArmor(EquipmentSlot.HEAD, poseStack, this.armorHeadModel, animatable, bufferSource, packedLight, partialTick, packedOverlay);
        renderArmor(EquipmentSlot.CHEST, poseStack, this.armorChestplateModel, animatable, bufferSource, packedLight, partialTick, packedOverlay);
        renderArmor(EquipmentSlot.LEGS, poseStack, this.armorLeggingsModel, animatable, bufferSource, packedLight, partialTick, packedOverlay);
        renderArmor(EquipmentSlot.FEET, poseStack, this.armorFeetsModel, animatable, bufferSource, packedLight, partialTick, packedOverlay);
    }

    /**
     * Draws only the part of the chest armor whose bone name matches geoBone, using
     * renderRecursively on that bone's subtree instead of the whole model. Nothing is drawn when
     * the chest stack is not an ArmorItem or no bone of that name exists.
     */
    public void renderArmArmor(PoseStack poseStack, GeoBone geoBone, IPlayerMorph animatable, MultiBufferSource bufferSource, int packedLight, float partialTick, int packedOverlay) {
        if (this.fpChestBakedModel == null) {
            BakedGeoModel bakedGeoModel = this.armorChestplateModel.getBakedModel(animatable);
            this.fpChestBakedModel = GeckoUtils.cloneGeoBakedModel(bakedGeoModel);
        }

        EquipmentSlot equipmentSlot = EquipmentSlot.CHEST;

        BakedGeoModel bakedGeoModel = this.fpChestBakedModel;
        if (bakedGeoModel == null)
            return;

        Optional<GeoBone> bone = BoneLookupCache.getBone(bakedGeoModel, geoBone.getName());
        if (bone.isEmpty())
            return;

        AbstractClientPlayer player = animatable.animorph$getPlayer();
        ItemStack itemStack = player.getItemBySlot(equipmentSlot);
        Item item = itemStack.getItem();

        if (!(item instanceof ArmorItem armorItem))
            return;

        // This runs before the GeckoLib check, so the stored chest model takes the arm's pose even
        // when a GeckoLib armor renderer draws instead.
        syncArmArmorAnimation(geoBone);

        HumanoidModel<?> geoRender = GeoRenderProvider.of(item)
                .getGeoArmorRenderer(animatable.animorph$getPlayer(), itemStack, equipmentSlot, null);

        // The bone is looked up again in the GeckoLib renderer's own baked model, because the one
        // found earlier belongs to the stored chest model. If the renderer's model has no bone of
        // that name, nothing is drawn.
        if (geoRender != null && geoRender instanceof GeoRenderer<?> geoRenderer) {
            GeoModel geoArmor = geoRenderer.getGeoModel();

            bakedGeoModel = geoArmor.getBakedModel(geoArmor.getModelResource(geoRenderer.getAnimatable()));
            bone = BoneLookupCache.getBone(bakedGeoModel, geoBone.getName());
            if (bone.isEmpty())
                return;

            ((PlayerMorphModel) this.getGeoModel()).updateModel(bakedGeoModel);
            // Copies the morph's bone transforms by name onto the armor renderer's bones before
            // they are drawn.
            syncArmorAnimation(geoArmor);

            ResourceLocation textureId = geoArmor.getTextureResource(geoRenderer.getAnimatable(), geoRenderer);
            RenderType armorLayer = RenderType.armorCutoutNoCull(textureId);
            VertexConsumer vertexConsumer = bufferSource.getBuffer(armorLayer);

            // The colour ~0x0 is -1, meaning all bits are set, so the armor texture is drawn with
            // no tint.
            getRenderer().renderRecursively(poseStack, animatable, bone.get(), armorLayer, bufferSource,
                    vertexConsumer, true, partialTick, packedLight, OverlayTexture.NO_OVERLAY, ~0x0);
        } else {
            // usesInnerModel is true only for LEGS, so the chest piece here always takes the outer
            // texture.
            boolean innerModel = usesInnerModel(equipmentSlot);
            ArmorMaterial armorMaterial = armorItem.getMaterial().value();
            // Dyeable stacks use their dyed colour, or -6265536 if they have none, with alpha
            // forced to full by Color.ofOpaque. Every other stack gets -1, meaning no tint.
            int color = itemStack.is(ItemTags.DYEABLE) ? Color.ofOpaque(DyedItemColor.getOrDefault(itemStack, -6265536)).getColor() : -1;

            // Draws one pass per material layer, each with its own texture. Only layers flagged
            // dyeable take the dye colour; the rest pass -1.
            for (ArmorMaterial.Layer layer : armorMaterial.layers()) {
                ResourceLocation textureId = layer.texture(innerModel);

                RenderType armorLayer = RenderType.armorCutoutNoCull(textureId);
                VertexConsumer vertexConsumer = bufferSource.getBuffer(armorLayer);

                int realColor = layer.dyeable() ? color : -1;
                getRenderer().renderRecursively(poseStack, animatable, bone.get(), armorLayer, bufferSource,
                        vertexConsumer, true, partialTick, packedLight, OverlayTexture.NO_OVERLAY,
                        realColor);
            }

            // Trims are drawn from the trim atlas. wrap maps the model's UVs into the sprite's
            // region of that sheet, and the pattern's decal flag selects the sheet's render type.
            ArmorTrim armorTrim = itemStack.get(DataComponents.TRIM);
            if (armorTrim != null) {
                Holder<ArmorMaterial> registryEntry = armorItem.getMaterial();
                TextureAtlasSprite sprite = this.armorTrimsAtlas
                        .getSprite(innerModel ? armorTrim.innerTexture(registryEntry) : armorTrim.outerTexture(registryEntry));

                RenderType trimLayer = Sheets.armorTrimsSheet(armorTrim.pattern().value().decal());
                VertexConsumer vertexConsumer = sprite.wrap(bufferSource.getBuffer(trimLayer));

                getRenderer().renderRecursively(poseStack, animatable, bone.get(), trimLayer, bufferSource,
                        vertexConsumer, true, partialTick, packedLight, OverlayTexture.NO_OVERLAY, ~0x0);
            }

            // Glint goes last so it lies over the armor and trim passes already drawn.
            if (itemStack.hasFoil()) {
                RenderType grintLayer = RenderType.armorEntityGlint();

                getRenderer().renderRecursively(poseStack, animatable, bone.get(), grintLayer, bufferSource,
                        bufferSource.getBuffer(grintLayer), true, partialTick, packedLight, OverlayTexture.NO_OVERLAY,
                        ~0x0);
            }
        }
    }

    /**
     * Draws the whole armor piece for one slot over the morph model. The slot is skipped when the
     * stack is not an ArmorItem or when the slot's ArmorModel yields no baked model for this morph
     * and item id.
     */
    private void renderArmor(EquipmentSlot equipmentSlot, PoseStack poseStack, ArmorModel geoModel, IPlayerMorph animatable, MultiBufferSource bufferSource, int packedLight, float partialTick, int packedOverlay) {
        if (geoModel == null)
            return;

        AbstractClientPlayer player = animatable.animorph$getPlayer();
        ItemStack itemStack = player.getItemBySlot(equipmentSlot);
        Item item = itemStack.getItem();

        if (!(item instanceof ArmorItem armorItem))
            return;

        // The registry id of the item is passed with the morph to getBakedModel. A null result
        // leaves nothing to draw for this slot.
        String itemId = BuiltInRegistries.ITEM.getKey(armorItem).toString();
        BakedGeoModel bakedGeoModel = geoModel.getBakedModel(animatable, itemId);

        if (bakedGeoModel == null)
            return;

        HumanoidModel<?> geoRender = GeoRenderProvider.of(item)
                .getGeoArmorRenderer(player, itemStack, equipmentSlot, null);

        // GeckoLib path: this layer's baked model is replaced by the armor renderer's own model,
        // drawn with that renderer's texture.
        if (geoRender != null && geoRender instanceof GeoRenderer<?> geoRenderer) {
            GeoModel geoArmor = geoRenderer.getGeoModel();

            bakedGeoModel = geoArmor.getBakedModel(geoArmor.getModelResource(geoRenderer.getAnimatable(), geoRenderer));
            ((PlayerMorphModel) this.getGeoModel()).updateModel(bakedGeoModel);
            syncArmorAnimation(geoArmor);

            ResourceLocation textureId = geoArmor.getTextureResource(geoRenderer.getAnimatable(), geoRenderer);
            RenderType armorLayer = RenderType.armorCutoutNoCull(textureId);
            VertexConsumer vertexConsumer = bufferSource.getBuffer(armorLayer);

            getRenderer().actuallyRender(poseStack, animatable, bakedGeoModel, armorLayer, bufferSource,
                    vertexConsumer, true, partialTick, packedLight, OverlayTexture.NO_OVERLAY,
                    ~0x0);
        } else {
            // When a registered AnimorphArmorRenderer is returned, it draws the piece itself and
            // none of the default passes below run.
            AnimorphArmorRenderer animorphArmorRenderer = this.getAnimorphArmorRenderer(armorItem);
            if (animorphArmorRenderer != null) {
                animorphArmorRenderer.renderOnMorph(poseStack, bufferSource, itemStack, player, equipmentSlot, packedLight, animatable);
            } else {
                // Default path: the same layer, dye, trim and glint passes as in renderArmArmor,
                // but each draws the whole baked model through actuallyRender.
                syncArmorAnimation(geoModel);

                boolean innerModel = usesInnerModel(equipmentSlot);
                ArmorMaterial armorMaterial = armorItem.getMaterial().value();
                int color = itemStack.is(ItemTags.DYEABLE) ? Color.ofOpaque(DyedItemColor.getOrDefault(itemStack, -6265536)).getColor() : -1;

                for (ArmorMaterial.Layer layer : armorMaterial.layers()) {
                    ResourceLocation textureId = layer.texture(innerModel);

                    RenderType armorLayer = RenderType.armorCutoutNoCull(textureId);
                    VertexConsumer vertexConsumer = bufferSource.getBuffer(armorLayer);

                    int realColor = layer.dyeable() ? color : -1;
                    getRenderer().actuallyRender(poseStack, animatable, bakedGeoModel, armorLayer, bufferSource,
                            vertexConsumer, true, partialTick, packedLight, OverlayTexture.NO_OVERLAY,
                            realColor);
                }

                ArmorTrim armorTrim = itemStack.get(DataComponents.TRIM);
                if (armorTrim != null) {
                    Holder<ArmorMaterial> registryEntry = armorItem.getMaterial();
                    TextureAtlasSprite sprite = this.armorTrimsAtlas
                            .getSprite((innerModel ? armorTrim.innerTexture(registryEntry) : armorTrim.outerTexture(registryEntry)));

                    RenderType trimLayer = Sheets.armorTrimsSheet(armorTrim.pattern().value().decal());
                    VertexConsumer vertexConsumer = sprite.wrap(bufferSource.getBuffer(trimLayer));

                    getRenderer().actuallyRender(poseStack, animatable, bakedGeoModel, trimLayer, bufferSource,
                            vertexConsumer, true, partialTick, packedLight, OverlayTexture.NO_OVERLAY,
                            ~0x0);
                }

                if (itemStack.hasFoil()) {
                    RenderType grintLayer = RenderType.armorEntityGlint();

                    getRenderer().actuallyRender(poseStack, animatable, bakedGeoModel, grintLayer, bufferSource,
                            bufferSource.getBuffer(grintLayer), true, partialTick, packedLight, OverlayTexture.NO_OVERLAY,
                            ~0x0);
                }
            }
        }
    }

    /**
     * For every bone registered in the given model's animation processor, copies rotation,
     * position, scale and pivot from the morph model's bone of the same name. Bones with no match
     * keep their previous values. It must run before drawing for the armor to match this frame's
     * pose.
     */
    private void syncArmorAnimation(GeoModel<?> geoModel) {
        geoModel.getAnimationProcessor().getRegisteredBones().forEach(geoBone -> {
            GeoBone modelBone = this.model.getAnimationProcessor().getBone(geoBone.getName());

            if (modelBone == null)
                return;

            geoBone.updateRotation(modelBone.getRotX(), modelBone.getRotY(), modelBone.getRotZ());
            geoBone.updatePosition(modelBone.getPosX(), modelBone.getPosY(), modelBone.getPosZ());
            geoBone.updateScale(modelBone.getScaleX(), modelBone.getScaleY(), modelBone.getScaleZ());
            geoBone.updatePivot(modelBone.getPivotX(), modelBone.getPivotY(), modelBone.getPivotZ());
        });
    }

    /**
     * Copies in the opposite direction to syncArmorAnimation: from the given arm bone onto the
     * stored chest model's bone of the same name. It relies on fpChestBakedModel being set, which
     * renderArmArmor checks first.
     */
    private void syncArmArmorAnimation(GeoBone geoBone) {
        GeoBone modelBone = BoneLookupCache.getBone(fpChestBakedModel, geoBone.getName()).orElse(null);
        if (modelBone == null)
            return;

        modelBone.updateRotation(geoBone.getRotX(), geoBone.getRotY(), geoBone.getRotZ());
        modelBone.updatePosition(geoBone.getPosX(), geoBone.getPosY(), geoBone.getPosZ());
        modelBone.updateScale(geoBone.getScaleX(), geoBone.getScaleY(), geoBone.getScaleZ());
        modelBone.updatePivot(geoBone.getPivotX(), geoBone.getPivotY(), geoBone.getPivotZ());
    }

    /**
     * Looks up a renderer for the item through the static get(Item) of Fabric's armor renderer
     * registry, using reflection. If that class is absent, no renderer is registered, or another
     * reflective exception occurs, the method returns null.
     */
    private AnimorphArmorRenderer getAnimorphArmorRenderer(ArmorItem item) {
        try {
            Class<?> registrantClass = Class.forName("net.fabricmc.fabric.impl.client.rendering.ArmorRendererRegistryImpl");
            Object registraInstance = registrantClass.getMethod("get", Item.class).invoke(null, item);

            if (registraInstance instanceof AnimorphArmorRenderer animorphArmorRenderer) {
                return animorphArmorRenderer;
            } else if (registraInstance != null) {
                // A renderer that is not an AnimorphArmorRenderer is refused. The catch below
                // rethrows this RuntimeException, so it reaches the render call instead of being
                // swallowed.
                throw new RuntimeException("Armor Renderer via Fabric API is not supported; please use AnimorphArmorRenderer");
            }
        } catch (ClassNotFoundException ignored) {
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {}

        return null;
    }

    /**
     * Returns true if the given slot should use the armor model with the inner texture.
     */
    private boolean usesInnerModel(EquipmentSlot slot) {
        return slot == EquipmentSlot.LEGS;
    }

    /**
     * Hides or shows the named bone, with all its descendants, in each of the four slot models. A
     * model without that bone is left unchanged.
     */
    public void changeStateBone(String boneName, boolean hidden) {
        changeStateBone(this.armorHeadModel, boneName, hidden);
        changeStateBone(this.armorChestplateModel, boneName, hidden);
        changeStateBone(this.armorLeggingsModel, boneName, hidden);
        changeStateBone(this.armorFeetsModel, boneName, hidden);
    }

    public void changeStateBone(ArmorModel armorModel, String boneName, boolean hidden) {
        if (armorModel.getBone(boneName).isPresent()) {
            GeoBone bone = armorModel.getBone(boneName).get();
            setHiddenRecursively(bone, hidden);
        }
    }

    /**
     * Recurses once per descendant, so every bone in the subtree gets the same hidden flag.
     */
    private void setHiddenRecursively(GeoBone bone, boolean hidden) {
        bone.setHidden(hidden);
        for (GeoBone child : bone.getChildBones()) {
            setHiddenRecursively(child, hidden);
        }
    }
}
