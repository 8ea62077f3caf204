/*
 * Provides a GeckoLib model for one equipment slot, with a fixed subclass per slot. The baked
 * model is fetched from the models manager using the player's morph model id and this slot. It is
 * kept as the current model through the IGeoModel interface, which this object must implement at
 * runtime for the casts to succeed. The resource getters return null, so lookups by resource
 * location are bypassed and always yield the current model.
 */
package me.calrotia.animorph.client.models.layers;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.geo.IGeoModel;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.common.constants.EquipmentType;

import net.minecraft.class_2960;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;

public class ArmorModel extends GeoModel<IPlayerData> {
    /**
     * The slot passed to the models manager together with the model id.
     */
    private final EquipmentType equipmentType;

    public ArmorModel(EquipmentType equipmentType) {
        this.equipmentType = equipmentType;
    }

    public EquipmentType getEquipmentType() {
        return equipmentType;
    }

    @Override
    public BakedGeoModel getBakedModel(class_2960 location) {
        return this.getCurrentBakedModel();
    }

    public BakedGeoModel getCurrentBakedModel() {
        return ((IGeoModel) this).animorph$getCurrentModel();
    }

    /**
     * This overload returns null when the manager has no model for the slot, but leaves the
     * previous current model in place. The player's model must be a PlayerMorphModel.
     */
    public BakedGeoModel getBakedModel(IPlayerData playerMorphEntity) {
        BakedGeoModel bakedGeoModel = AnimorphClient.getModelsManager().getEquipmentModel(
                ((PlayerMorphModel) playerMorphEntity.animorph$getModel()).getData().getModelId(),
                this.equipmentType);

        if (bakedGeoModel != null) {
            this.updateModel(bakedGeoModel);
            return this.getCurrentBakedModel();
        }

        return null;
    }

    public void updateModel(BakedGeoModel bakedGeoModel) {
        // A null model is ignored, and so is the instance already current. This keeps the
        // animation processor from being reset on each call with the same model.
        if (bakedGeoModel == null) return;

        IGeoModel<?> model = (IGeoModel) this;

        if (model.animorph$getCurrentModel() == bakedGeoModel) return;

        // The processor is switched first, then the stored current model, so both refer to the
        // same instance afterwards.
        model.animorph$getAnimationProcessor().setActiveModel(bakedGeoModel);
        model.animorph$setCurrentModel(bakedGeoModel);
    }

    @Override
    public class_2960 getModelResource(IPlayerData playerMorphEntity) {
        // None of the three resources is defined for armour, and every getter returns null.
        return null;
    }

    @Override
    public class_2960 getTextureResource(IPlayerData playerMorphEntity) {
        return null;
    }

    @Override
    public class_2960 getAnimationResource(IPlayerData playerMorphEntity) {
        return null;
    }

    // ArmorType classes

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
         * The elytra texture is a fixed location built once per instance.
         */
        private final class_2960 texture = class_2960.method_60656("textures/entity/elytra.png");

        public ArmorElytraModel() {
            super(EquipmentType.ELYTRA);
        }

        @Override
        public class_2960 getTextureResource(IPlayerData playerMorphEntity) {
            return texture;
        }
    }

    public static class ArmorOtherModel extends ArmorModel {
        public ArmorOtherModel() {
            super(EquipmentType.OTHER);
        }

        @Override
        public class_2960 getTextureResource(IPlayerData playerMorphEntity) {
            // This only delegates, so it returns null like the base class.
            return super.getTextureResource(playerMorphEntity);
        }
    }
}
