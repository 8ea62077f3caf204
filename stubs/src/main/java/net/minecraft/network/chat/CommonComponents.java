// Stand-in for Minecraft's net.minecraft.network.chat.CommonComponents.
package net.minecraft.network.chat;

public class CommonComponents {

    public static final Component SPACE = Component.literal(" ");
}
