package me.calrotia.animorph.utils;

import eu.pb4.placeholders.api.PlaceholderContext;
import eu.pb4.placeholders.api.PlaceholderResult;
import eu.pb4.placeholders.api.Placeholders;

import java.util.Map;

import me.calrotia.animorph.AnimorphBase;
import me.calrotia.animorph.models.PlayerStateSync;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public class PAPIProvider extends PAPIProviderBase<PlaceholderResult, PlaceholderContext> {
    public PAPIProvider(AnimorphBase mod) {
        super(mod);
    }

    @Override
    protected void register() {
        // Exposed as animorph:model, animorph:emote and animorph:layers.
        Placeholders.register(class_2960.method_60655("animorph", "model"), this::placeholderModel);
        Placeholders.register(class_2960.method_60655("animorph", "emote"), this::placeholderEmote);
        Placeholders.register(class_2960.method_60655("animorph", "layers"), this::placeholderLayers);
    }

    @Override
    public String setPlaceholders(class_3222 player, String message) {
        // getString flattens the parsed text, so any styling the placeholders produce is lost in
        // the returned string.
        return Placeholders.parseText(class_2561.method_43470(message), PlaceholderContext.of(player)).getString();
    }

    @Override
    public PlaceholderResult placeholderModel(PlaceholderContext context, String argument) {
        // Without a player, for example a console context, an invalid result is returned instead
        // of a value.
        if (!context.hasPlayer()) {
            return PlaceholderResult.invalid("player not found");
        }

        class_3222 player = context.player();
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player.method_5667());

        return PlaceholderResult.value(playerState.getModelId());
    }

    @Override
    public PlaceholderResult placeholderEmote(PlaceholderContext context, String argument) {
        if (!context.hasPlayer()) {
            return PlaceholderResult.invalid("player not found");
        }

        class_3222 player = context.player();
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player.method_5667());

        return PlaceholderResult.value(playerState.getEmoteId());
    }

    @Override
    public PlaceholderResult placeholderLayers(PlaceholderContext context, String argument) {
        if (!context.hasPlayer()) {
            return PlaceholderResult.invalid("player not found");
        }

        class_3222 player = context.player();
        PlayerStateSync playerState = mod.getPlayersManager().getPlayerState(player.method_5667());

        // Lists only layers whose isState is true, comma-joined in map iteration order. With hat
        // on and cape off this gives "hat". With no active layers it gives an empty string.
        return PlaceholderResult.value(String.join(",", playerState.getLayerStates().entrySet().stream()
                .filter(entry -> entry.getValue().isState())
                .map(Map.Entry::getKey)
                .toList()));
    }
}
