/*
 * Builds a Brigadier command tree under one configurable root name and registers it so server
 * operators can drive per-player model, layer, emote, text placeholder, socket and debug state.
 * register collects one subtree per builder method and hands them all to registerCommand, which
 * attaches them under the root literal. The executors turn string arguments into model, layer and
 * emote data through the parse helpers, which reject bad input with the typed exceptions at the
 * bottom. Suggestion providers read the same managers, so what a user can tab-complete matches
 * what the parsers accept. Each command ends by calling the mod's API or sending a message to
 * player clients.
 */
package me.calrotia.animorph.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.calrotia.animorph.AnimorphBase;
import me.calrotia.animorph.api.ILayer;
import me.calrotia.animorph.api.event.AnimorphReloadEvent;
import me.calrotia.animorph.common.models.EmoteData;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.animorph.common.models.TextureLayer;
import me.calrotia.animorph.messages.ConnectSocketMessage;
import me.calrotia.animorph.messages.DebugInfoResponseMessage;
import me.calrotia.animorph.messages.RequestDebugInfoMessage;
import me.calrotia.animorph.messages.ResetArmModelMessage;
import me.calrotia.animorph.messages.ShowDebugLogMessage;
import me.calrotia.animorph.models.LayerState;
import me.calrotia.animorph.models.PlayerStateSync;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds no per-command state: every executor reads live data from the mod each time it runs, so a
 * reload is seen by the next command without registering again.
 */
public class BaseCommand {

    /**
     * Source of every manager, file set and API the commands use; it is looked up on each
     * execution rather than cached.
     */
    private final AnimorphBase mod;
    /**
     * Root literal under which every subcommand is placed, so the full syntax is "/<commandName>
     * <subcommand> ...".
     */
    private final String commandName;

    public BaseCommand(AnimorphBase mod, String commandName) {
        this.mod = mod;
        this.commandName = commandName;
    }

    /**
     * Each register* call builds its own subtree before any of them is attached, and the order
     * only affects the order in which the subtrees are added as children of the root.
     */
    public void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        this.registerCommand(
                dispatcher,
                this.commandName,
                this.registerReloadCommand(),
                this.registerSocketCommand(),
                this.registerEmoteCommand(),
                this.registerEmoteParserCommand(),
                this.registerTextCommand(),
                this.registerModelCommand(),
                this.registerModelDefaultCommand(),
                this.registerLayerCommand(),
                this.registerDebugCommand(),
                this.registerDebugModeCommand(),
                this.registerDebugLogCommand(),
                this.registerFixArmsCommand()
                );
    }

    /**
     * The builders come from register, which passes exactly twelve of them.
     */
    @SafeVarargs
    private void registerCommand(
            CommandDispatcher<CommandSourceStack> dispatcher,
            String name,
            ArgumentBuilder<CommandSourceStack, ?> ...argumentBuilders) {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.literal(name);
        for (ArgumentBuilder<CommandSourceStack, ?> argumentBuilder : argumentBuilders) {
            // The requirement sits on the root literal, so every subcommand below it needs
            // permission level 2; calling requires once per child sets the same predicate again
            // and leaves that rule as it is.
            command.requires(source -> source.hasPermission(2)).then(argumentBuilder);
        }
        // Registers only after all children are attached, so the whole tree is built before the
        // dispatcher receives it.
        dispatcher.register(command);
    }

    // Parsers

    private EmoteData parseAnimation(String input, boolean emotecraftOnly) throws CommandSyntaxException {
        // The Emotecraft check comes before the "empty" check, so with emotecraftOnly set and the
        // platform mod missing even "empty" is rejected.
        if (emotecraftOnly && !this.mod.isPlatformModLoaded("emotecraft")) {
            throw EMOTECRAFT_NOT_LOADED.create(input);
        }

        // "empty" is a reserved id that yields null instead of a lookup; callers either pass that
        // null on or report it.
        if ("empty".equals(input)) {
            return null;
        }
        // The lookup failure is turned into a command syntax error, so Brigadier shows the user
        // "Unknown animation: <id>" and the executor stops before doing anything to players.
        EmoteData data = this.mod.getEmotesManager().getEmoteById(input).orElseThrow(() -> UNKNOWN_ANIMATION.create(input));
        // Only applies to the parser command: an animation that exists but whose file type is not
        // Emotecraft is rejected, for example a Bedrock-style one fed to emote-parser.
        if (emotecraftOnly && !data.animationFileType().isEmoteCraft()) {
            throw EMOTECRAFT_ANIMATION_NOT_SUPPORTED.create(input);
        }
        return data;
    }

    /**
     * Returns null for "empty". Throws UNKNOWN_MODEL for an unknown id, MODEL_NO_PROPERTY for a
     * model with no property and MODEL_IS_LAYER when the model's property marks it as a layer, so
     * only full models get through.
     */
    private ModelData parseModel(String input) throws CommandSyntaxException {
        // Checked before the lookup, so "empty" never fails even when no model with that id
        // exists.
        if ("empty".equals(input)) {
            return null;
        }
        ModelData modelData = this.mod.getModelsManager().getModelById(input).orElseThrow(() -> UNKNOWN_MODEL.create(input));
        if (modelData.modelProperty() == null) {
            throw MODEL_NO_PROPERTY.create(input);
        }
        if (modelData.modelProperty().isLayer()) {
            throw MODEL_IS_LAYER.create(input);
        }
        return modelData;
    }

    /**
     * Resolves a layer id inside an already parsed model, so callers must reject a null model
     * before calling this.
     */
    private ILayer parseLayer(ModelData modelData, String input) throws CommandSyntaxException {
        ILayer layer = modelData.getLayer(input);
        if (layer == null) {
            throw UNKNOWN_LAYER.create(input);
        }
        return layer;
    }

    // Suggestions

    private CompletableFuture<Suggestions> suggestAnimations(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        // Each id is wrapped in double quotes because the animation arguments use
        // StringArgumentType.string(); an id with characters outside Brigadier's unquoted set,
        // such as "wave/left", would not parse without them, and the executors strip the quotes
        // again.
        this.mod.getEmotesManager().getEmotes().keySet().forEach(string -> builder.suggest("\"" + string + "\""));
        return builder.buildFuture();
    }

    /**
     * Serves the emote-parser argument, which is a single word, so ids are suggested without
     * quotes and null map values are skipped.
     */
    private CompletableFuture<Suggestions> suggestEmotecraftAnimations(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        this.mod.getEmotesManager().getEmotes().values().stream()
                .filter(emote -> emote != null && emote.animationFileType().isEmoteCraft())
                .map(EmoteData::animationId)
                .forEach(builder::suggest);
        return builder.buildFuture();
    }

    /**
     * "empty" is offered up front so the reserved id can always be completed, even when the map
     * holds no null entry.
     */
    private CompletableFuture<Suggestions> suggestModels(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        builder.suggest("empty");
        // Applies the same tests as parseModel, so no model is suggested that would then fail with
        // MODEL_NO_PROPERTY or MODEL_IS_LAYER; a null map value is shown as "empty".
        this.mod.getModelsManager().getModels().values().stream()
                .filter(modelData -> modelData == null || modelData.modelProperty() != null && !modelData.modelProperty().isLayer())
                .map(modelData -> modelData == null ? "empty" : modelData.modelId())
                .forEach(builder::suggest);
        return builder.buildFuture();
    }

    /**
     * Same filter and mapping as suggestModels, without the leading "empty" entry.
     */
    private CompletableFuture<Suggestions> suggestModelLayers(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        this.mod.getModelsManager().getModels().values().stream()
                .filter(modelData -> modelData == null || modelData.modelProperty() != null && !modelData.modelProperty().isLayer())
                .map(modelData -> modelData == null ? "empty" : modelData.modelId())
                .forEach(builder::suggest);
        return builder.buildFuture();
    }

    /**
     * Depends on the "model" argument already typed on the command line, so layer suggestions
     * change with the chosen model.
     */
    private CompletableFuture<Suggestions> suggestLayers(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        try {
            // getArgument throws IllegalArgumentException when "model" has not been parsed yet,
            // and parseModel throws for unknown or non-full models; both fall into the catch below
            // and leave the builder empty.
            ModelData modelData = this.parseModel(context.getArgument("model", String.class));
            if (modelData != null) {
                // Collect texture layer IDs claimed by ModelLayers
                Set<String> claimedTextureLayers = new HashSet<>();
                // Example: a model layer "hat" claiming textures "hat_red" and "hat_blue", plus a
                // free texture layer "eyes", leads to the suggestions "hat" and "eyes" only.
                for (ModelLayer layer : modelData.modelLayers()) {
                    claimedTextureLayers.addAll(layer.textureLayers());
                }

                // Suggest ModelLayer IDs
                Arrays.stream(modelData.modelLayers()).map(ModelLayer::id).forEach(builder::suggest);
                // Suggest only TextureLayer IDs not claimed by a ModelLayer
                Arrays.stream(modelData.textureLayers()).map(TextureLayer::id)
                    .filter(id -> !claimedTextureLayers.contains(id))
                    .forEach(builder::suggest);
            }
        } catch (IllegalArgumentException | CommandSyntaxException e) {
            // Missing or invalid model argument, skip suggestions
        }
        // Always returns a future, even after a caught error, so a bad model argument gives no
        // suggestions rather than a failure.
        return builder.buildFuture();
    }


    // Commands

    private LiteralArgumentBuilder<CommandSourceStack> registerReloadCommand() {
        // Raw file sets are reloaded first, then both managers load, then the per-viewer cache is
        // cleared and the event is fired, so event listeners run only after the new data is in
        // place.
        return Commands.literal("reload").executes(context -> {
            this.mod.getAnimationsFile().reloadFiles();
            this.mod.getModelsFile().reloadFiles();
            this.mod.getTexturesFile().reloadFiles();
            this.mod.getConfigFile().reload();
            this.mod.getEmotesManager().load();
            this.mod.getModelsManager().load();
            // Emotes are sent by id once per viewer, so an edited one must be sent again.
            this.mod.getPlayersViewManager().clearAll();
            this.mod.getMorphAPI().getEventBus().fire(new AnimorphReloadEvent());

            // Sent only after every step above has returned; an exception in any of them ends the
            // command without this message.
            context.getSource().sendSystemMessage(Component.literal("Reloaded config"));
            
            return 1;
        });
    }

    private LiteralArgumentBuilder<CommandSourceStack> registerSocketCommand() {
        return Commands.literal("socket").then(
            Commands.argument("players", EntityArgument.players()).then(
            Commands.argument("type", StringArgumentType.word())
                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(List.of("connect", "disconnect"), builder))
                .executes(context -> {
                    Collection<ServerPlayer> players = EntityArgument.getPlayers(context, "players");
                    // Any value other than "connect" counts as disconnect, so a mistyped "conect"
                    // sends ConnectSocketMessage(false).
                    boolean connect = context.getArgument("type", String.class).equals("connect");
                    // Sends one message per selected player and does not check whether any players
                    // were matched.
                    players.forEach(p -> this.mod.getServerAPI().getMessagesManager().sendMessageToClient(p, new ConnectSocketMessage(connect)));
                    return 1;
                })
            )
        );
    }

    private LiteralArgumentBuilder<CommandSourceStack> registerEmoteCommand() {
        return Commands.literal("emote")
                .then(this.registerEmoteModelCommand())
                .then(this.registerEmoteLayerCommand());
    }

    private LiteralArgumentBuilder<CommandSourceStack> registerEmoteModelCommand() {
        return Commands.literal("model").then(
            Commands.argument("players", EntityArgument.players()).then(
            Commands.argument("animation", StringArgumentType.string())
                .suggests(this::suggestAnimations)
                .executes(context -> {
                    // The animation is resolved before the players, so an unknown id stops the
                    // command before any player is touched; "empty" yields null and that null is
                    // passed to playEmote for each player.
                    EmoteData emoteData = this.parseAnimation(context.getArgument("animation", String.class).replace("\"", ""), false);
                    Collection<ServerPlayer> players = EntityArgument.getPlayers(context, "players");

                    if (players == null || players.isEmpty()) {
                        context.getSource().sendSystemMessage(Component.literal("No players"));
                        return 0;
                    }

                    // A null layer set is passed for the whole-model form, while the layer form
                    // below passes a single layer id.
                    players.forEach(p -> this.mod.getMorphAPI().playEmote(p, emoteData, null));
                    return 1;
                })
            )
        );
    }

    private LiteralArgumentBuilder<CommandSourceStack> registerEmoteLayerCommand() {
        return Commands.literal("layer").then(
            Commands.argument("players", EntityArgument.players()).then(
            Commands.argument("model", StringArgumentType.word())
                .suggests(this::suggestModels)
                .then(Commands.argument("layer", StringArgumentType.word())
                    .suggests(this::suggestLayers)
                    .then(Commands.argument("animation", StringArgumentType.string())
                        .suggests(this::suggestAnimations)
                        .executes(context -> {
                            // "empty" gets through parseModel as null and is reported below
                            // instead of throwing.
                            ModelData modelData = this.parseModel(context.getArgument("model", String.class));
                            Collection<ServerPlayer> players = EntityArgument.getPlayers(context, "players");

                            if (players == null || players.isEmpty()) {
                                context.getSource().sendSystemMessage(Component.literal("No players"));
                                return 0;
                            }

                            if (modelData == null) {
                                context.getSource().sendSystemMessage(Component.literal("No model data"));
                                return 0;
                            }

                            // The layer is resolved only once the model is known to be non-null,
                            // which parseLayer needs.
                            ILayer layer = this.parseLayer(modelData, context.getArgument("layer", String.class));
                            EmoteData emoteData = this.parseAnimation(context.getArgument("animation", String.class).replace("\"", ""), false);

                            // Uses the resolved layer's own id rather than the raw argument text,
                            // wrapped in a one-element immutable set.
                            players.forEach(p -> this.mod.getMorphAPI().playEmote(p, emoteData, Set.of(layer.id())));
                            return 1;
                        })
                    )
                )
            )
        );
    }

    private LiteralArgumentBuilder<CommandSourceStack> registerEmoteParserCommand() {
        return Commands.literal("emote-parser").then(
            Commands.argument("animation", StringArgumentType.word())
                .suggests(this::suggestEmotecraftAnimations)
                .executes(context -> {
                    // Called with emotecraftOnly true, so the Emotecraft load check and file type
                    // check both apply; "empty" yields null and is reported just below.
                    EmoteData emoteData = this.parseAnimation(context.getArgument("animation", String.class), true);
                    if (emoteData == null) {
                        context.getSource().sendSystemMessage(Component.literal("No animation data"));
                        return 0;
                    }

                    // An entry can exist while its content is null, and parsing has nothing to
                    // read in that case.
                    if (emoteData.animationContent() == null) {
                        context.getSource().sendSystemMessage(Component.literal("No animation content"));
                        return 0;
                    }

                    this.mod.getEmotesManager().parserAndSaveEmoteCraftAnimation(emoteData);
                    // The reported path is built only from the animation id, for example "wave"
                    // gives "animations/parser/wave.animation.json".
                    context.getSource().sendSystemMessage(Component.literal("Successfully parsed animation, go to animations/parser/" + emoteData.animationId() + ".animation.json"));
                    
                    return 1;
                })
        );
    }

    private LiteralArgumentBuilder<CommandSourceStack> registerTextCommand() {
        return Commands.literal("text").then(
            Commands.argument("players", EntityArgument.players()).then(
            Commands.argument("placeholder", StringArgumentType.string())
                .then(Commands.argument("value", StringArgumentType.string())
                    .executes(context -> {
                        // Both strings use StringArgumentType.string(), so a placeholder or value
                        // containing spaces must be quoted on the command line.
                        Collection<ServerPlayer> players = EntityArgument.getPlayers(context, "players");
                        String placeholder = context.getArgument("placeholder", String.class);
                        String value = context.getArgument("value", String.class);

                        if (players == null || players.isEmpty()) {
                            context.getSource().sendSystemMessage(Component.literal("No players"));
                            return 0;
                        }

                        players.forEach(p -> this.mod.getMorphAPI().updateTextPlaceholder(p, placeholder, value));
                        return 1;
                    })
                )
            )
        );
    }

    private LiteralArgumentBuilder<CommandSourceStack> registerModelCommand() {
        return Commands.literal("model").then(
            Commands.argument("players", EntityArgument.players()).then(
            Commands.argument("model", StringArgumentType.word())
                .suggests(this::suggestModels)
                .executes(context -> {
                    // The raw id is kept because updateModel receives the id string, not the
                    // parsed ModelData.
                    String modelId = context.getArgument("model", String.class);
                    // The result is discarded: the call only validates, throwing for unknown ids,
                    // models without a property and layer models, while "empty" passes and is
                    // forwarded to updateModel as the id "empty".
                    this.parseModel(modelId);

                    Collection<ServerPlayer> players = EntityArgument.getPlayers(context, "players");
                    if (players == null || players.isEmpty()) {
                        context.getSource().sendSystemMessage(Component.literal("No players"));
                        return 0;
                    }

                    players.forEach(p -> this.mod.getMorphAPI().updateModel(p, modelId, true));
                    return 1;
            })
        ));
    }

    private LiteralArgumentBuilder<CommandSourceStack> registerModelDefaultCommand() {
        return Commands.literal("model-default").then(
            Commands.argument("players", EntityArgument.players()).then(
            Commands.argument("model", StringArgumentType.word())
                .suggests(this::suggestModels)
                .executes(context -> {
                    // Same validation-only use of parseModel as the model command, so "empty" is
                    // also forwarded here as a plain id.
                    String modelId = context.getArgument("model", String.class);
                    this.parseModel(modelId);

                    Collection<ServerPlayer> players = EntityArgument.getPlayers(context, "players");
                    // Unlike the sibling commands, this one has no null check on the collection
                    // before isEmpty.
                    if (players.isEmpty()) {
                        context.getSource().sendSystemMessage(Component.literal("No players"));
                        return 0;
                    }

                    players.forEach(p -> this.mod.getMorphAPI().setDefaultModel(p, modelId));
                    return 1;
                })
        ));
    }

    private LiteralArgumentBuilder<CommandSourceStack> registerLayerCommand() {
        return Commands.literal("layer").then(
            Commands.argument("players", EntityArgument.players()).then(
            Commands.argument("model", StringArgumentType.word())
                .suggests(this::suggestModels)
                .then(Commands.argument("layer", StringArgumentType.word())
                    .suggests(this::suggestLayers)
                    .then(Commands.argument("state", BoolArgumentType.bool())
                        .executes(context -> {
                            // Model and state are read before any check, and the model check comes
                            // first, so "empty" reports "No model data" whatever players were
                            // selected.
                            ModelData modelData = this.parseModel(context.getArgument("model", String.class));
                            Collection<ServerPlayer> players = EntityArgument.getPlayers(context, "players");
                            boolean state = context.getArgument("state", Boolean.class);

                            if (modelData == null) {
                                context.getSource().sendSystemMessage(Component.literal("No model data"));
                                return 0;
                            }

                            if (players == null || players.isEmpty()) {
                                context.getSource().sendSystemMessage(Component.literal("No players"));
                                return 0;
                            }
                            // Parsed after both checks, so an unknown layer is reported only when
                            // a real model and at least one player are present.
                            ILayer layer = this.parseLayer(modelData, context.getArgument("layer", String.class));
                            // The same resolved ILayer instance and state are applied to every
                            // selected player.
                            players.forEach(p -> this.mod.getMorphAPI().applyLayer(p, layer, state));
                            return 1;
                        })
                    )
                )
            )
        );
    }

    private LiteralArgumentBuilder<CommandSourceStack> registerDebugCommand() {
        return Commands.literal("debug")
            .then(Commands.argument("player", EntityArgument.player())
                .executes(context -> {
                    ServerPlayer target = EntityArgument.getPlayer(context, "player");

                    // The server-side view is printed at once, before the client report is
                    // requested, so the two can be compared when the reply comes back.
                    this.printServerDebugSnapshot(context.getSource(), target);

                    // The pending entry, keyed by the target's UUID, is recorded before the
                    // request goes out, so it already exists by the time any reply is received.
                    DebugInfoResponseMessage.registerPending(target.getUUID(), context.getSource());
                    this.mod.getServerAPI().getMessagesManager().sendMessageToClient(target, new RequestDebugInfoMessage());

                    context.getSource().sendSystemMessage(Component.literal(
                        "Requested client report from " + target.getName().getString() + "..."));
                    return 1;
                })
            );
    }

    private LiteralArgumentBuilder<CommandSourceStack> registerDebugModeCommand() {
        return Commands.literal("debug-mode")
            .then(Commands.argument("player", EntityArgument.player())
                .then(Commands.argument("state", StringArgumentType.word())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(List.of("on", "off"), builder))
                    .executes(context -> {
                        ServerPlayer target = EntityArgument.getPlayer(context, "player");
                        // Any value other than "on" disables, so a mistyped "onn" turns debug mode
                        // off.
                        boolean on = context.getArgument("state", String.class).equals("on");

                        // The debug log is tracked per target UUID, so enabling affects only the
                        // chosen player.
                        if (on) {
                            this.mod.getPlayersManager().getDebugLog().enable(target.getUUID());
                        } else {
                            this.mod.getPlayersManager().getDebugLog().disable(target.getUUID());
                        }

                        context.getSource().sendSystemMessage(Component.literal(
                            "Debug mode " + (on ? "enabled" : "disabled") + " for " + target.getName().getString()));
                        return 1;
                    })
                )
            );
    }

    private LiteralArgumentBuilder<CommandSourceStack> registerDebugLogCommand() {
        return Commands.literal("debug-log")
            .then(Commands.argument("player", EntityArgument.player())
                .executes(context -> {
                    ServerPlayer target = EntityArgument.getPlayer(context, "player");
                    // Read before choosing an output path, so both the client message and the
                    // console dump use the same snapshot of lines.
                    List<String> lines = this.mod.getPlayersManager().getDebugLog().getLog(target.getUUID());

                    // getPlayer returns null when the source is not a player, such as the console,
                    // which selects the chat fallback below.
                    ServerPlayer executor = context.getSource().getPlayer();
                    if (executor != null) {
                        // Send the log to the executing player's client
                        this.mod.getServerAPI().getMessagesManager().sendMessageToClient(
                            executor,
                            new ShowDebugLogMessage(target.getName().getString(), lines));
                    } else {
                        // Console fallback: dump lines as chat
                        context.getSource().sendSystemMessage(Component.literal(
                            "--- Animorph debug log for " + target.getName().getString() + " ---"));
                        // Prints a placeholder line so an empty log is still visible between the
                        // header and the end of output.
                        if (lines.isEmpty()) {
                            context.getSource().sendSystemMessage(Component.literal("(empty)"));
                        } else {
                            lines.forEach(line ->
                                context.getSource().sendSystemMessage(Component.literal(line)));
                        }
                    }
                    return 1;
                })
            );
    }

    private LiteralArgumentBuilder<CommandSourceStack> registerFixArmsCommand() {
        return Commands.literal("fixarms")
            .then(Commands.argument("players", EntityArgument.players())
                .executes(context -> {
                    Collection<ServerPlayer> players = EntityArgument.getPlayers(context, "players");
                    if (players == null || players.isEmpty()) {
                        context.getSource().sendSystemMessage(Component.literal("No players"));
                        return 0;
                    }
                    players.forEach(p -> this.mod.getServerAPI().getMessagesManager().sendMessageToClient(p, new ResetArmModelMessage()));
                    // The count is the number of matched players, for example "@a" on a server
                    // with three players reports "Sent arm reset to 3 player(s)".
                    context.getSource().sendSystemMessage(Component.literal("Sent arm reset to " + players.size() + " player(s)"));
                    return 1;
                })
            );
    }

    /**
     * Prints only server-held state to the source, as three chat lines: a header, the model fields
     * and the active layers.
     */
    private void printServerDebugSnapshot(CommandSourceStack source, ServerPlayer target) {
        PlayerStateSync serverState = this.mod.getPlayersManager().getPlayerState(target);

        String modelId        = serverState.getModelId();
        // -1 marks a model id that the models manager cannot find, separating "no such model" from
        // any real hash.
        long contentHash      = this.mod.getModelsManager().getModelById(modelId)
            .map(ModelData::contentHash).orElse(-1L);
        // Null hitboxes count as no custom hitboxes, so this line prints false instead of
        // throwing.
        boolean hasCustomHitboxes = serverState.getHitboxes() != null
                && serverState.getHitboxes().hasCustomHitboxes();
        // Keeps only layer states whose flag is on, so a layer toggled off is left out; being a
        // set, its printed order is not guaranteed, for example "[hat, eyes]".
        Set<String> activeLayers  = serverState.getLayerStates().values().stream()
            .filter(LayerState::isState)
            .map(LayerState::getLayerId)
            .collect(Collectors.toSet());

        source.sendSystemMessage(Component.literal(
            "--- Animorph server-side snapshot for " + target.getName().getString() + " ---"));
        source.sendSystemMessage(Component.literal(
            "[Server] modelId=" + modelId + " contentHash=" + contentHash + " hasCustomHitboxes=" + hasCustomHitboxes));
        source.sendSystemMessage(Component.literal(
            "[Server] activeLayers=" + activeLayers));
    }

    // Exceptions

    private static final DynamicCommandExceptionType UNKNOWN_ANIMATION = new DynamicCommandExceptionType(name -> Component.literal("Unknown animation: " + name));
    /**
     * Each exception type formats the rejected input into its message and is thrown by the parse
     * helpers, so Brigadier reports it as a command syntax error.
     */
    private static final DynamicCommandExceptionType UNKNOWN_MODEL = new DynamicCommandExceptionType(name -> Component.literal("Unknown model: " + name));
    private static final DynamicCommandExceptionType UNKNOWN_LAYER = new DynamicCommandExceptionType(name -> Component.literal("Unknown layer: " + name));
    private static final DynamicCommandExceptionType MODEL_IS_LAYER = new DynamicCommandExceptionType(name -> Component.literal("Model is layer: " + name));
    private static final DynamicCommandExceptionType MODEL_NO_PROPERTY = new DynamicCommandExceptionType(name -> Component.literal("Model has no property: " + name));
    /**
     * The message does not use its argument, so the same text appears whatever input triggered it.
     */
    private static final DynamicCommandExceptionType EMOTECRAFT_NOT_LOADED = new DynamicCommandExceptionType(name -> Component.literal("Emotecraft mod is not enabled"));
    /**
     * Raised only when emotecraftOnly is set and the animation's file type is not Emotecraft; the
     * id is not included in the text.
     */
    private static final DynamicCommandExceptionType EMOTECRAFT_ANIMATION_NOT_SUPPORTED = new DynamicCommandExceptionType(name -> Component.literal("This animation is not supported by emotecraft"));
}
