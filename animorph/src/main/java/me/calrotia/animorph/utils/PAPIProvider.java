/*
 * Exposes a player's current model, emote and active layers as text placeholders through the
 * Placeholder API, and expands placeholders in plain strings. register() binds three animorph ids
 * to the handler methods. Each handler rejects a context that has no player, then reads that
 * player's synced state from the mod's players manager by UUID.
 */
package me.calrotia.animorph.utils;

import eu.pb4.placeholders.api.PlaceholderContext;
import eu.pb4.placeholders.api.PlaceholderResult;
import eu.pb4.placeholders.api.Placeholders;

import java.util.Map;

import me.calrotia.animorph.AnimorphBase;
import me.calrotia.animorph.models.PlayerStateSync;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class PAPIProvider extends PAPIProviderBase<PlaceholderResult, PlaceholderContext> {
    public PAPIProvider(AnimorphBase mod) {
        super(mod);
    }

    @Override
    protected void register() {
        // Every handler ignores the argument string, so an argument passed to any of these ids has
        // no effect.
        Placeholders.register(ResourceLocation.fromNamespaceAndPath("animorph", "model"), this::placeholderModel);
        Placeholders.register(ResourceLocation.fromNamespaceAndPath("animorph", "emote"), this::placeholderEmote);
        Placeholders.register(ResourceLocation.fromNamespaceAndPath("animorph", "layers"), this::placeholderLayers);
    }

    @Override
    public String setPlaceholders(ServerPlayer player, String message) {
        // The message is wrapped as a literal component, parsed with the player as context, then
        // flattened back to a string, so any styling the placeholders add is lost.
        return Placeholders.parseText(Component.literal(message), PlaceholderContext.of(player)).getString();
    }

    @Override
    public PlaceholderResult placeholderModel(PlaceholderContext context, String argument) {
        if (!context.hasPlayer()) {
            return PlaceholderResult.invalid("player not found");
        }

        ServerPlayer player = context.player();
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player.getUUID());

        return PlaceholderResult.value(playerState.getModelId());
    }

    @Override
    public PlaceholderResult placeholderEmote(PlaceholderContext context, String argument) {
        if (!context.hasPlayer()) {
            return PlaceholderResult.invalid("player not found");
        }

        ServerPlayer player = context.player();
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player.getUUID());

        return PlaceholderResult.value(playerState.getEmoteId());
    }

    @Override
    public PlaceholderResult placeholderLayers(PlaceholderContext context, String argument) {
        if (!context.hasPlayer()) {
            return PlaceholderResult.invalid("player not found");
        }

        ServerPlayer player = context.player();
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player.getUUID());

        // Joins only the keys whose layer state is on, in the map's iteration order. For example,
        // hat on, cape off and wings on give "hat,wings", and no active layers give an empty
        // string.
        return PlaceholderResult.value(String.join(",", playerState.getLayerStates().entrySet().stream()
                .filter(entry -> entry.getValue().isState())
                .map(Map.Entry::getKey)
                .toList()));
    }
}
