package me.calrotia.animorph.api;

/**
 * Public view of a model's first-person settings. Hidden bones are not part of it.
 */
public interface IFirstPersonProperty {
    boolean showModel();

    IModelOptions modelOptions();

    ICustomArms customArms();

    boolean showEquipment();

    interface IModelOptions {
        double offsetX();

        double offsetY();

        double offsetZ();

        void setOffsetX(double offsetX);

        void setOffsetY(double offsetY);

        void setOffsetZ(double offsetZ);
    }

    interface ICustomArms {
        boolean show();

        boolean bothHands();

        boolean customRenderItems();
    }
}
