// Stand-in for Text Placeholder API's eu.pb4.placeholders.api.PlaceholderContext.
package eu.pb4.placeholders.api;

import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only the player, unlike the library's context, which also holds the server and world.
 */
public record PlaceholderContext(ServerPlayer player) {

    public static PlaceholderContext of(ServerPlayer player) {
        return new PlaceholderContext(player);
    }

    public boolean hasPlayer() {
        return player != null;
    }
}
