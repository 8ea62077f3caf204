/*
 * Mutable first-person rendering settings: whether the model shows, model options (an offset
 * vector and hidden bone names), arm options and whether equipment shows. It implements the public
 * API interface, and fromAPI converts an API view back into this class, taking hidden bones from a
 * fallback. The Builder starts from defaults (default ModelOptions hiding "head", all-false arms)
 * and build passes its objects straight to the constructor. equals and hashCode cover all four
 * fields.
 */
package me.calrotia.animorph.common.models;

import java.util.Objects;
import java.util.Set;

import me.calrotia.animorph.api.IFirstPersonProperty;

public class FirstPersonProperty implements IFirstPersonProperty {

    private boolean showModel;
    private ModelOptions modelOptions;
    private CustomArms customArms;
    private boolean showEquipment;

    /**
     * Stores the given references as-is; nulls are accepted.
     */
    public FirstPersonProperty(boolean showModel,
                               ModelOptions modelOptions,
                               CustomArms customArms,
                               boolean showEquipment) {
        this.showModel = showModel;
        this.modelOptions = modelOptions;
        this.customArms = customArms;
        this.showEquipment = showEquipment;
    }

    public boolean showModel() {
        return showModel;
    }

    public void setShowModel(boolean showModel) {
        this.showModel = showModel;
    }

    public ModelOptions modelOptions() {
        return modelOptions;
    }

    public void setModelOptions(ModelOptions modelOptions) {
        this.modelOptions = modelOptions;
    }

    public CustomArms customArms() {
        return customArms;
    }

    public void setCustomArms(CustomArms customArms) {
        this.customArms = customArms;
    }

    public boolean showEquipment() {
        return showEquipment;
    }

    public void setShowEquipment(boolean showEquipment) {
        this.showEquipment = showEquipment;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FirstPersonProperty property)) return false;
        return showModel == property.showModel && showEquipment == property.showEquipment
                && Objects.equals(modelOptions, property.modelOptions) && Objects.equals(customArms, property.customArms);
    }

    @Override
    public int hashCode() {
        return Objects.hash(showModel, modelOptions, customArms, showEquipment);
    }

    /**
     * Each axis setter replaces offset with a new Vector3, leaving the previous object untouched.
     */
    public static class ModelOptions implements IFirstPersonProperty.IModelOptions {

        private ModelHitbox.Vector3 offset;
        private Set<String> hideBones;

        public ModelOptions(ModelHitbox.Vector3 offset, Set<String> hideBones) {
            this.offset = offset;
            this.hideBones = hideBones;
        }

        public ModelOptions() {
            // The no-arg Vector3 is the offset, and only "head" is hidden. Set.of is immutable, so
            // adding to this default hideBones throws.
            this(new ModelHitbox.Vector3(), Set.of("head"));
        }

        public ModelHitbox.Vector3 offset() {
            return offset;
        }

        public void setOffset(ModelHitbox.Vector3 offset) {
            this.offset = offset;
        }

        public Set<String> hideBones() {
            return hideBones;
        }

        public void setHideBones(Set<String> hideBones) {
            this.hideBones = hideBones;
        }

        @Override
        public double offsetX() {
            // offset must be non-null here and in the other axis methods, or they throw
            // NullPointerException.
            return offset.x();
        }

        @Override
        public double offsetY() {
            return offset.y();
        }

        @Override
        public double offsetZ() {
            return offset.z();
        }

        @Override
        public void setOffsetX(double offsetX) {
            // Keeps the y and z values and swaps in a new Vector3 carrying the new x.
            this.offset = new ModelHitbox.Vector3(offsetX, offset.y(), offset.z());
        }

        @Override
        public void setOffsetY(double offsetY) {
            this.offset = new ModelHitbox.Vector3(offset.x(), offsetY, offset.z());
        }

        @Override
        public void setOffsetZ(double offsetZ) {
            this.offset = new ModelHitbox.Vector3(offset.x(), offset.y(), offsetZ);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ModelOptions that)) return false;
            return Objects.equals(offset, that.offset) && Objects.equals(hideBones, that.hideBones);
        }

        @Override
        public int hashCode() {
            return Objects.hash(offset, hideBones);
        }
    }

    // Converts the public API view (IFirstPersonProperty) into the internal class,
    // keeping the hidden bones of the fallback property when there is one.

    public static FirstPersonProperty fromAPI(IFirstPersonProperty api, FirstPersonProperty fallback) {
        // Hidden bones are not read from the API view. The fallback's set is reused by reference,
        // or {"head"} is used when there is no fallback or it has no options.
        Set<String> hideBones = fallback != null && fallback.modelOptions() != null
                ? fallback.modelOptions().hideBones()
                : Set.of("head");
        // The offset is rebuilt axis by axis into a new Vector3. Missing API options give the
        // no-arg Vector3.
        ModelHitbox.Vector3 offset = api.modelOptions() != null
                ? new ModelHitbox.Vector3(api.modelOptions().offsetX(), api.modelOptions().offsetY(), api.modelOptions().offsetZ())
                : new ModelHitbox.Vector3();
        // Arms are copied flag by flag; null API arms become all-false arms from the builder. A
        // null api argument throws NullPointerException.
        CustomArms customArms = api.customArms() != null
                ? new CustomArms(api.customArms().show(), api.customArms().bothHands(), api.customArms().customRenderItems())
                : new CustomArms.Builder().build();
        return new FirstPersonProperty.Builder()
                .showModel(api.showModel())
                .modelOptions(new ModelOptions(offset, hideBones))
                .customArms(customArms)
                .showEquipment(api.showEquipment())
                .build();
    }

    public static class Builder {
        private boolean showModel;
        /**
         * Each Builder creates its own default options and arms.
         */
        private ModelOptions modelOptions = new ModelOptions();
        private CustomArms customArms = new CustomArms.Builder().build();
        private boolean showEquipment;

        public Builder showModel(boolean showModel) {
            this.showModel = showModel;
            return this;
        }

        public Builder customArms(CustomArms customArms) {
            this.customArms = customArms;
            return this;
        }

        public Builder modelOptions(ModelOptions modelOptions) {
            this.modelOptions = modelOptions;
            return this;
        }

        /**
         * Copies every field, customArms and modelOptions as fresh instances. A null customArms in
         * the source yields all-false arms. The argument itself must be non-null.
         */
        public Builder copy(FirstPersonProperty firstPersonProperty) {
            this.showModel = firstPersonProperty.showModel();
            this.customArms = new CustomArms.Builder().copy(firstPersonProperty.customArms()).build();
            // The ModelOptions wrapper is new, but its offset and hideBones are the source's own
            // objects. A null modelOptions in the source throws NullPointerException.
            this.modelOptions = new ModelOptions(firstPersonProperty.modelOptions().offset(), firstPersonProperty.modelOptions().hideBones());
            this.showEquipment = firstPersonProperty.showEquipment();
            return this;
        }

        public Builder showEquipment(boolean showEquipment) {
            this.showEquipment = showEquipment;
            return this;
        }

        public FirstPersonProperty build() {
            // The builder's objects are passed on without copying, so two builds from one builder
            // share the same ModelOptions and CustomArms.
            return new FirstPersonProperty(showModel, modelOptions, customArms, showEquipment);
        }
    }
}
