// Stand-in for Minecraft's net.minecraft.world.entity.player.PlayerModelPart.
package net.minecraft.world.entity.player;

/**
 * Lacks Minecraft's bit mask and display name.
 */
public enum PlayerModelPart {
    CAPE("cape"),
    JACKET("jacket"),
    LEFT_SLEEVE("left_sleeve"),
    RIGHT_SLEEVE("right_sleeve"),
    LEFT_PANTS_LEG("left_pants_leg"),
    RIGHT_PANTS_LEG("right_pants_leg"),
    HAT("hat");

    private final String id;

    PlayerModelPart(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
