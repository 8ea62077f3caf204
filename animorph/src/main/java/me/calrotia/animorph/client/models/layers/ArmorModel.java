/*
 * GeckoLib models for armor-like equipment pieces on a morphed player, one subclass per
 * EquipmentType slot. Each model looks up a baked equipment model from the models manager by the
 * player's morph model id, its slot and optionally an item id. It then installs that model as the
 * current model through the IGeoModel interface, whose current model the other getters return. The
 * standard resource getters return null, since models are supplied directly rather than resolved
 * from resource locations.
 */
package me.calrotia.animorph.client.models.layers;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.geo.IGeoModel;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.common.constants.EquipmentType;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;

public class ArmorModel extends GeoModel<IPlayerData> {
    private final EquipmentType equipmentType;

    public ArmorModel(EquipmentType equipmentType) {
        this.equipmentType = equipmentType;
    }

    public EquipmentType getEquipmentType() {
        return equipmentType;
    }

    /**
     * The location is ignored. Whatever model was last installed by updateModel is returned.
     */
    @Override
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        return getCurrentBakedModel();
    }

    public BakedGeoModel getCurrentBakedModel() {
        // This model is cast to IGeoModel, which holds the active baked model for these wrappers.
        return ((IGeoModel) this).animorph$getCurrentModel();
    }

    @SuppressWarnings("resource")
    public BakedGeoModel getBakedModel(IPlayerData playerMorphEntity) {
        String modelId = ((PlayerMorphModel) playerMorphEntity.animorph$getModel()).getData().getModelId();
        BakedGeoModel bakedGeoModel = AnimorphClient.getModelsManager().getEquipmentModel(modelId, equipmentType);

        if (bakedGeoModel != null) {
            updateModel(bakedGeoModel);
            return getCurrentBakedModel();
        }

        return null;
    }


    /**
     * Same as the slot lookup, but narrowed by item id, so different items in the same slot can
     * map to different baked models.
     */
    public BakedGeoModel getBakedModel(IPlayerData playerMorphEntity, String itemId) {
        String modelId = ((PlayerMorphModel) playerMorphEntity.animorph$getModel()).getData().getModelId();
        BakedGeoModel bakedGeoModel = AnimorphClient.getModelsManager().getEquipmentModel(modelId, equipmentType, itemId);

        if (bakedGeoModel != null) {
            updateModel(bakedGeoModel);
            return getCurrentBakedModel();
        }

        return null;
    }

    /**
     * The identity check skips reinstalling an unchanged model. Otherwise the animation processor
     * is pointed at the new model before it is recorded as current.
     */
    public void updateModel(BakedGeoModel bakedGeoModel) {
        if (bakedGeoModel == null) return;
        IGeoModel<?> model = (IGeoModel<?>) this;
        if (model.animorph$getCurrentModel() == bakedGeoModel) return;
        model.animorph$getAnimationProcessor().setActiveModel(bakedGeoModel);
        model.animorph$setCurrentModel(bakedGeoModel);
    }

    @Override
    public ResourceLocation getModelResource(IPlayerData playerMorphEntity) {
        return null;
    }

    @Override
    public ResourceLocation getTextureResource(IPlayerData playerMorphEntity) {
        return null;
    }

    @Override
    public ResourceLocation getAnimationResource(IPlayerData playerMorphEntity) {
        return null;
    }


    public static class ArmorHeadModel extends ArmorModel {

        public ArmorHeadModel() {
            super(EquipmentType.HEAD);
        }
    }

    public static class ArmorChestplateModel extends ArmorModel {
        public ArmorChestplateModel() {
            super(EquipmentType.CHEST);
        }
    }

    public static class ArmorLeggingsModel extends ArmorModel {
        public ArmorLeggingsModel() {
            super(EquipmentType.LEGS);
        }
    }

    public static class ArmorFeetsModel extends ArmorModel {
        public ArmorFeetsModel() {
            super(EquipmentType.FEET);
        }
    }

    public static class ArmorCapeModel extends ArmorModel {
        public ArmorCapeModel() {
            super(EquipmentType.CAPE);
        }
    }

    public static class ArmorElytraModel extends ArmorModel {
        /**
         * Only the elytra supplies a texture: the vanilla elytra image in the default namespace.
         */
        private final ResourceLocation texture = ResourceLocation.withDefaultNamespace("textures/entity/elytra.png");

        public ArmorElytraModel() {
            super(EquipmentType.ELYTRA);
        }

        @Override
        public ResourceLocation getTextureResource(IPlayerData playerMorphEntity) {
            return texture;
        }
    }

    public static class ArmorOtherModel extends ArmorModel {
        public ArmorOtherModel() {
            super(EquipmentType.OTHER);
        }

        /**
         * This override still ends in the base null result, so OTHER pieces get no texture from
         * this model.
         */
        @Override
        public ResourceLocation getTextureResource(IPlayerData playerMorphEntity) {
            return super.getTextureResource(playerMorphEntity);
        }
    }

}
