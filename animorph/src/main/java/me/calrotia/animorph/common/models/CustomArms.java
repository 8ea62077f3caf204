/*
 * Mutable holder of three first-person arm flags implementing the API's ICustomArms, with value
 * equality and a builder. equals and hashCode use all three flags, so changing a flag through a
 * setter also changes the hash of an instance already stored in a hash-based collection. The
 * Builder starts with every flag false.
 */
package me.calrotia.animorph.common.models;

import java.util.Objects;

import me.calrotia.animorph.api.IFirstPersonProperty;

public class CustomArms implements IFirstPersonProperty.ICustomArms {

    private boolean show;
    private boolean bothHands;
    private boolean customRenderItems;

    public CustomArms(boolean show, boolean bothHands, boolean customRenderItems) {
        this.show = show;
        this.bothHands = bothHands;
        this.customRenderItems = customRenderItems;
    }

    public boolean show() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean bothHands() {
        return bothHands;
    }

    public void setBothHands(boolean bothHands) {
        this.bothHands = bothHands;
    }

    public boolean customRenderItems() {
        return customRenderItems;
    }

    public void setCustomRenderItems(boolean customRenderItems) {
        this.customRenderItems = customRenderItems;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof pattern also accepts subclasses, comparing only the three flags.
        if (!(o instanceof CustomArms other)) return false;
        return show == other.show && bothHands == other.bothHands && customRenderItems == other.customRenderItems;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: the same three flags, in the same order.
        return Objects.hash(show, bothHands, customRenderItems);
    }

    public static class Builder {
        private boolean show;
        private boolean bothHands;
        private boolean customRenderItems;

        /**
         * A null source leaves the builder unchanged, so new Builder().copy(null).build() yields
         * all-false arms.
         */
        public Builder copy(CustomArms customArms) {
            if (customArms == null) return this;
            this.show = customArms.show();
            this.bothHands = customArms.bothHands();
            this.customRenderItems = customArms.customRenderItems();
            return this;
        }

        public Builder show(boolean show) {
            this.show = show;
            return this;
        }

        public Builder bothHands(boolean bothHands) {
            this.bothHands = bothHands;
            return this;
        }

        public Builder customRenderItems(boolean customRenderItems) {
            this.customRenderItems = customRenderItems;
            return this;
        }

        public CustomArms build() {
            // Each call returns a new instance from the builder's current values.
            return new CustomArms(show, bothHands, customRenderItems);
        }
    }
}
