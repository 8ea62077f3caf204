// Stand-in for Minecraft's net.minecraft.world.entity.HumanoidArm.
package net.minecraft.world.entity;

/**
 * Lacks Minecraft's numeric id and caption.
 */
public enum HumanoidArm {
    LEFT("left"),
    RIGHT("right");

    private final String name;

    HumanoidArm(String name) {
        this.name = name;
    }

    public HumanoidArm getOpposite() {
        return this == LEFT ? RIGHT : LEFT;
    }

    public String getSerializedName() {
        return name;
    }
}
