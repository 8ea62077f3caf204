/*
 * Immutable set of four arm-rendering flags. Its fluent Builder starts with every flag false, or
 * is loaded from an existing instance through copy, and each setter then overrides one field
 * before build creates the record.
 */
package me.calrotia.animorph.common.models;

public record CustomArms(boolean show, boolean bothHands, boolean customRenderItems, boolean showLayers) {

    public static class Builder {

        private boolean show;
        private boolean bothHands;
        private boolean showLayers;
        private boolean customRenderItems;

        /**
         * Loads all four flags from an existing record, so a caller can change one flag and keep
         * the rest. Calling it after the setters overwrites whatever they set.
         */
        public Builder copy(final CustomArms customArms) {
            this.show = customArms.show();
            this.bothHands = customArms.bothHands();
            this.showLayers = customArms.showLayers();
            this.customRenderItems = customArms.customRenderItems();
            return this;
        }

        public Builder show(final boolean show) {
            this.show = show;
            return this;
        }

        public Builder bothHands(final boolean bothHands) {
            this.bothHands = bothHands;
            return this;
        }

        public Builder customRenderItems(final boolean customRenderItems) {
            this.customRenderItems = customRenderItems;
            return this;
        }

        public Builder showLayers(final boolean showLayers) {
            this.showLayers = showLayers;
            return this;
        }

        public CustomArms build() {
            return new CustomArms(this.show, this.bothHands, this.customRenderItems, this.showLayers);
        }

    }

}
