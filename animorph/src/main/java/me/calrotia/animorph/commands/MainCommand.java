/*
 * Builds and registers an operator-only "animorph" command tree, also reachable as anim, morph or
 * morpher, through the bundled CommandAPI. Its subcommands reload content, set a player's model,
 * default model, layers, emotes and text placeholders, switch a client socket, and run debug
 * tools. registerBaseCommand calls the builder methods to collect the subcommands, and
 * unregisterBaseCommand removes the same root name. The custom argument factories turn typed input
 * into emote, model or layer objects using the plugin's managers and also supply tab suggestions.
 * The layer argument reads the already parsed "model_data" argument, so it must come after that
 * argument in a command. Most executors read a "players" selector, send "No players" back when it
 * is empty, and then apply the action to each player through the morph API or the messages
 * manager.
 */
package me.calrotia.animorph.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.calrotia.animorph.Animorph;
import me.calrotia.animorph.api.EmoteType;
import me.calrotia.animorph.api.ILayer;
import me.calrotia.animorph.api.event.AnimorphReloadEvent;
import me.calrotia.animorph.common.models.EmoteData;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.animorph.common.models.TextureLayer;
import me.calrotia.animorph.libs.commandapi.CommandAPI;
import me.calrotia.animorph.libs.commandapi.CommandAPICommand;
import me.calrotia.animorph.libs.commandapi.CommandPermission;
import me.calrotia.animorph.libs.commandapi.arguments.Argument;
import me.calrotia.animorph.libs.commandapi.arguments.ArgumentSuggestions;
import me.calrotia.animorph.libs.commandapi.arguments.BooleanArgument;
import me.calrotia.animorph.libs.commandapi.arguments.CustomArgument;
import me.calrotia.animorph.libs.commandapi.arguments.EntitySelectorArgument;
import me.calrotia.animorph.libs.commandapi.arguments.StringArgument;
import me.calrotia.animorph.libs.commandapi.arguments.TextArgument;
import me.calrotia.animorph.messages.ConnectSocketMessage;
import me.calrotia.animorph.messages.DebugInfoResponseMessage;
import me.calrotia.animorph.messages.RequestDebugInfoMessage;
import me.calrotia.animorph.messages.ShowDebugLogMessage;
import me.calrotia.animorph.models.PlayerStateSync;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MainCommand {
    
    /**
     * Set once by the constructor; every file, manager and API used by the commands is reached
     * through it when a command runs, not when the command is built.
     */
    private final Animorph plugin;

    public MainCommand(Animorph plugin) {
        this.plugin = plugin;
    }

    /**
     * Removes the commands registered under the root name that registerBaseCommand uses.
     */
    public void unregisterBaseCommand() {
        CommandAPI.unregister("animorph");
    }

    public void registerBaseCommand() {

        // "model" and "layer" are reused as names here and inside the emote group, but the emote
        // versions are nested one level deeper, so "animorph model" and "animorph emote model"
        // stay separate commands.
        var subCommands = new CommandAPICommand[] {
                registerReloadCommand(),
                registerModelCommand(),
                registerModelDefaultCommand(),
                registerLayerCommand(),
                registerEmoteCommand(),
                registerEmoteParserCommand(),
                registerTextCommand(),
                registerSocketCommand(),
                registerDebugCommand(),
                registerDebugModeCommand(),
                registerDebugLogCommand(),
        };

        // Subcommands are attached before register() is called; the operator permission and the
        // three aliases are set on the root node.
        var baseCommand = new CommandAPICommand("animorph").withSubcommands(subCommands)
                .withPermission(CommandPermission.OP)
                .withAliases("anim", "morph", "morpher");

        baseCommand.register();
    }

    private CommandAPICommand registerReloadCommand() {
        // The file sets reload first, then the emote and model managers load, then placeholders if
        // PlaceholderAPI is enabled; the reload event fires last, so its listeners run after all
        // of these steps have finished.
        return new CommandAPICommand("reload").executes((commandSender, commandArguments) -> {
            plugin.getAnimationsFile().reloadFiles();
            plugin.getModelsFile().reloadFiles();
            plugin.getTexturesFile().reloadFiles();
            plugin.getConfigFile().reload();

            plugin.getEmotesManager().load();
            plugin.getModelsManager().load();

            // The placeholder manager is only touched when PlaceholderAPI is enabled.
            if (plugin.isPAPIEnabled()) {
                plugin.getPlaceholderManager().load();
            }

            plugin.getMorphAPI().getEventBus().fire(new AnimorphReloadEvent());
            commandSender.sendMessage("Reloaded config");
        });
    }

    private CommandAPICommand registerSocketCommand() {
        // The suggestions are only hints: StringArgument accepts any word, and the executor treats
        // every value other than "connect" as a disconnect.
        Argument<String> stringArgument = new StringArgument("type")
                .replaceSuggestions(ArgumentSuggestions.strings(info -> new String[] {
                        "connect",
                        "disconnect"
                }));

        return new CommandAPICommand("socket").withArguments(new EntitySelectorArgument.ManyPlayers("players"))
                .withArguments(stringArgument)
                .executes((commandSender, commandArguments) -> {
                    String type = commandArguments.getByClass("type", String.class);
                    Collection<Player> players = commandArguments.getByClass("players", Collection.class);
                    if (players == null || players.isEmpty()) {
                        commandSender.sendMessage("No players");
                        return;
                    }

                    // Reached only if the argument lookup yields null; a parsed type is otherwise
                    // always present.
                    if (type == null) {
                        commandSender.sendMessage("No type");
                        return;
                    }

                    // The comparison is exact and case-sensitive: "connect" sends
                    // ConnectSocketMessage(true), while "disconnect", "Connect" or any other word
                    // sends ConnectSocketMessage(false) to each selected player.
                    if (type.equals("connect")) {
                        players.forEach(player -> this.plugin.getServerAPI().getMessagesManager()
                                .sendMessageToClient(player, new ConnectSocketMessage(true)));
                    } else {
                        players.forEach(player -> this.plugin.getServerAPI().getMessagesManager()
                                .sendMessageToClient(player, new ConnectSocketMessage(false)));
                    }
                });
    }

    private CommandAPICommand registerEmoteCommand() {
        // Groups the two emote variants under "animorph emote model ..." and "animorph emote layer
        // ...".
        return new CommandAPICommand("emote").withSubcommands(registerEmoteModelCommand(), registerEmoteLayerCommand());
    }

    private CommandAPICommand registerEmoteModelCommand() {
        return new CommandAPICommand("model")
                .withArguments(new EntitySelectorArgument.ManyPlayers("players"))
                .withArguments(customEmoteArgument("animation_data"))
                .executes((commandSender, commandArguments) -> {
                    // May be null when the player typed "empty" and no emote has that id;
                    // customEmoteArgument returns null in that case, and the null is passed
                    // through to playEmote unchanged.
                    var animationData = commandArguments.getByClass("animation_data", EmoteData.class);

                    Collection<Player> players = commandArguments.getByClass("players", Collection.class);
                    if (players == null || players.isEmpty()) {
                        commandSender.sendMessage("No players");
                        return;
                    }

                    // A null layer set here differs from the layer subcommand, which passes a
                    // single-layer set.
                    players.forEach(player -> this.plugin.getMorphAPI().playEmote(player, animationData, null));
                });
    }

    private CommandAPICommand registerEmoteLayerCommand() {
        // model_data must come before layer because customLayerArgument looks up the model among
        // the previous arguments to resolve the layer name.
        return new CommandAPICommand("layer")
                .withArguments(new EntitySelectorArgument.ManyPlayers("players"))
                .withArguments(customModelDataArgument("model_data"))
                .withArguments(customLayerArgument("layer"))
                .withArguments(customEmoteArgument("animation_data"))
                .executes((commandSender, commandArguments) -> {
                    var animationData = commandArguments.getByClass("animation_data", EmoteData.class);

                    Collection<Player> players = commandArguments.getByClass("players", Collection.class);
                    if (players == null || players.isEmpty()) {
                        commandSender.sendMessage("No players");
                        return;
                    }

                    // Layer-only guard; the emote data is not checked for null here, so "empty"
                    // still reaches playEmote.
                    var layer = commandArguments.getByClass("layer", ILayer.class);
                    if (layer == null) {
                        commandSender.sendMessage("No layer selected");
                        return;
                    }

                    // Set.of builds a one-element immutable set holding only the chosen layer's
                    // id.
                    players.forEach(player -> this.plugin.getMorphAPI().playEmote(
                            player, animationData, Set.of(layer.id())));
                });
    }

    private CommandAPICommand registerEmoteParserCommand() {
        // Uses the Emotecraft-only argument, so just emotes whose file type is Emotecraft can be
        // chosen and parsed.
        return new CommandAPICommand("emote-parser").withArguments(
                        customEmotecraftAnimationDataArgument("animation_data"))
                .executes((commandSender, commandArguments) -> {
                    var animationData = commandArguments.getByClass("animation_data", EmoteData.class);
                    if (animationData == null) {
                        commandSender.sendMessage("No animation data");
                        return;
                    }

                    // A loaded emote may still carry no raw content; parsing is skipped in that
                    // case.
                    String animationContent = animationData.animationContent();
                    if (animationContent == null) {
                        commandSender.sendMessage("No animation content");
                        return;
                    }

                    this.plugin.getEmotesManager().parserAndSaveEmoteCraftAnimation(animationData);
                    // The reply is built from the animation id, e.g. id "wave" gives
                    // animations/parser/wave.animation.json.
                    commandSender.sendMessage("Successfully parsed animation, go to animations/parser/" +
                            animationData.animationId() + ".animation.json");
                });
    }

    private CommandAPICommand registerTextCommand() {
        // TextArgument is used for both strings so the placeholder name and its value can contain
        // spaces when quoted.
        return new CommandAPICommand("text")
                .withArguments(new EntitySelectorArgument.ManyPlayers("players"))
                .withArguments(new TextArgument("placeholder"))
                .withArguments(new TextArgument("value"))
                .executes((commandSender, commandArguments) -> {
                    Collection<Player> players = commandArguments.getByClass("players", Collection.class);
                    if (players == null || players.isEmpty()) {
                        commandSender.sendMessage("No players");
                        return;
                    }

                    // Placeholder and value are forwarded as given, without any check, to each
                    // selected player.
                    String placeholder = commandArguments.getByClass("placeholder", String.class);
                    String value = commandArguments.getByClass("value", String.class);

                    players.forEach(player -> this.plugin
                            .getMorphAPI().updateTextPlaceholder(player, placeholder, value));
                });
    }

    private CommandAPICommand registerModelCommand() {
        // Sets the current model of each selected player; the true flag is passed to updateModel
        // for every call.
        return new CommandAPICommand("model")
                .withArguments(new EntitySelectorArgument.ManyPlayers("players"))
                .withArguments(customModelDataArgument("model_data"))
                .executes((commandSender, commandArguments) -> {
                    var modelData = commandArguments.getByClass("model_data", ModelData.class);
                    // "empty" stands for no model: when the model argument resolves to null, the
                    // literal id "empty" is sent instead, so typing empty calls
                    // updateModel(player, "empty", true).
                    String modelId = modelData == null ? "empty" : modelData.modelId();

                    Collection<Player> players = commandArguments.getByClass("players", Collection.class);
                    if (players == null || players.isEmpty()) {
                        commandSender.sendMessage("No players");
                        return;
                    }

                    players.forEach(player -> this.plugin.getMorphAPI().updateModel(player, modelId, true));
                });
    }

    private CommandAPICommand registerModelDefaultCommand() {
        // Resolves the model the same way as the model subcommand, including the "empty" fallback,
        // but stores it as the player's default through setDefaultModel.
        return new CommandAPICommand("model-default")
                .withArguments(new EntitySelectorArgument.ManyPlayers("players"))
                .withArguments(customModelDataArgument("model_data"))
                .executes((commandSender, commandArguments) -> {
                    var modelData = commandArguments.getByClass("model_data", ModelData.class);
                    String modelId = modelData == null ? "empty" : modelData.modelId();

                    Collection<Player> players = commandArguments.getByClass("players", Collection.class);
                    if (players == null || players.isEmpty()) {
                        commandSender.sendMessage("No players");
                        return;
                    }

                    players.forEach(player -> this.plugin.getMorphAPI().setDefaultModel(player, modelId));
                });
    }

    private CommandAPICommand registerLayerCommand() {
        // The model argument is used only to resolve the layer name; applyLayer receives the layer
        // object and the boolean state.
        return new CommandAPICommand("layer")
                .withArguments(new EntitySelectorArgument.ManyPlayers("players"))
                .withArguments(customModelDataArgument("model_data"))
                .withArguments(customLayerArgument("layer"))
                .withArguments(new BooleanArgument("state"))
                .executes((commandSender, commandArguments) -> {
                    var layer = commandArguments.getByClass("layer", ILayer.class);

                    Collection<Player> players = commandArguments.getByClass("players", Collection.class);
                    // The boolean from BooleanArgument is unboxed and passed to applyLayer
                    // unchanged for every player.
                    boolean state = commandArguments.getByClass("state", Boolean.class);
                    if (players == null || players.isEmpty()) {
                        commandSender.sendMessage("No players");
                        return;
                    }

                    if (layer == null) {
                        commandSender.sendMessage("layer not found");
                        return;
                    }

                    players.forEach(player -> this.plugin.getMorphAPI().applyLayer(player, layer, state));
                });
    }

    private CommandAPICommand registerDebugCommand() {
        // Combines a server-side snapshot printed at once with a client report requested over the
        // plugin's messaging channel.
        return new CommandAPICommand("debug")
                .withArguments(new EntitySelectorArgument.OnePlayer("player"))
                .executes((commandSender, commandArguments) -> {
                    Player target = commandArguments.getByClass("player", Player.class);
                    if (target == null) {
                        commandSender.sendMessage("Player not found");
                        return;
                    }

                    printServerDebugSnapshot(commandSender, target);
                    // The sender is recorded against the target's UUID before the request is sent,
                    // so it is already stored when the client's reply can arrive.
                    DebugInfoResponseMessage.registerPending(target.getUniqueId(), commandSender);
                    this.plugin.getServerAPI().getMessagesManager()
                            .sendMessageToClient(target, new RequestDebugInfoMessage());
                    commandSender.sendMessage("Requested client report from " + target.getName() + "...");
                });
    }

    private CommandAPICommand registerDebugModeCommand() {
        // As with the socket type, the suggestions do not limit the input: only the exact word
        // "on" enables debug mode, and any other word disables it.
        Argument<String> stateArgument = new StringArgument("state")
                .replaceSuggestions(ArgumentSuggestions.strings(info -> new String[] {
                        "on",
                        "off"
                }));

        return new CommandAPICommand("debug-mode")
                .withArguments(new EntitySelectorArgument.OnePlayer("player"))
                .withArguments(stateArgument)
                .executes((commandSender, commandArguments) -> {
                    Player target = commandArguments.getByClass("player", Player.class);
                    if (target == null) {
                        commandSender.sendMessage("Player not found");
                        return;
                    }

                    // equals is called on the literal, so a null state value counts as off.
                    boolean on = "on".equals(commandArguments.getByClass("state", String.class));
                    if (on) {
                        // Debug logging is tracked per player UUID in the players manager's debug
                        // log.
                        this.plugin.getPlayersManager().getDebugLog().enable(target.getUniqueId());
                    } else {
                        this.plugin.getPlayersManager().getDebugLog().disable(target.getUniqueId());
                    }

                    commandSender.sendMessage("Debug mode " + (on ? "enabled" : "disabled") + " for " + target.getName());
                });
    }

    private CommandAPICommand registerDebugLogCommand() {
        return new CommandAPICommand("debug-log")
                .withArguments(new EntitySelectorArgument.OnePlayer("player"))
                .executes((commandSender, commandArguments) -> {
                    Player target = commandArguments.getByClass("player", Player.class);
                    if (target == null) {
                        commandSender.sendMessage("Player not found");
                        return;
                    }

                    // Reads the stored lines for the target's UUID; where they are shown depends
                    // on who ran the command.
                    var lines = this.plugin.getPlayersManager().getDebugLog().getLog(target.getUniqueId());
                    // Player executors get the lines through a ShowDebugLogMessage sent to their
                    // own client, labelled with the target's name.
                    if (commandSender instanceof Player executor) {
                        this.plugin.getServerAPI().getMessagesManager()
                                .sendMessageToClient(executor, new ShowDebugLogMessage(target.getName(), lines));
                    } else {
                        // Console and other non-player senders get a header line and then one chat
                        // message per log line, or "(empty)" when there are none.
                        commandSender.sendMessage("--- Animorph debug log for " + target.getName() + " ---");
                        if (lines.isEmpty()) {
                            commandSender.sendMessage("(empty)");
                        } else {
                            lines.forEach(commandSender::sendMessage);
                        }
                    }
                });
    }

    /**
     * Reports the model id, that model's content hash and the ids of the enabled layers from the
     * server's stored state for the target.
     */
    private void printServerDebugSnapshot(CommandSender source, Player target) {
        PlayerStateSync serverState = this.plugin.getPlayersManager().getPlayerState(target);
        String modelId = serverState.getModelId();
        // -1 marks a model id the models manager does not know, e.g. when the stored id is not
        // among the loaded models.
        long contentHash = plugin.getModelsManager()
                .getModelById(modelId)
                .map(ModelData::contentHash)
                .orElse(-1L);

        // Only layer states whose isState() is true are collected; a HashSet is used, so duplicate
        // ids collapse and the printed order is not fixed.
        Set<String> activeLayers = new HashSet<>();
        serverState.getLayerStates().values().forEach(layerState -> {
            if (layerState.isState()) {
                activeLayers.add(layerState.getLayerId());
            }
        });

        source.sendMessage("--- Animorph server-side snapshot for " + target.getName() + " ---");
        source.sendMessage("[Server] modelId=" + modelId + " contentHash=" + contentHash
                + " (hitboxes not tracked server-side on Bukkit)");
        source.sendMessage("[Server] activeLayers=" + activeLayers);
    }

    public Argument<EmoteData> customEmotecraftAnimationDataArgument(String nodeName) {
        // Resolves an emote id and accepts it only if the emotecraft plugin is enabled, the emotes
        // manager exists, the id is known and its file type is Emotecraft; every other case fails
        // parsing with a message.
        return new CustomArgument<>(new StringArgument(nodeName), info -> {
            if (!plugin.getServer().getPluginManager().isPluginEnabled("emotecraft")) {
                throw CustomArgument.CustomArgumentException
                        .fromMessageBuilder(new CustomArgument.MessageBuilder("Emotecraft plugin is not enabled"));
            }

            if (plugin.getEmotesManager() == null) {
                throw CustomArgument.CustomArgumentException
                        .fromMessageBuilder(new CustomArgument.MessageBuilder("No Animations Loaded"));
            }

            var input = info.input();
            EmoteData animationData = plugin.getEmotesManager().getAnimationById(input).orElse(null);

            // An emote that exists but is in another format is rejected with the same "Unknown
            // Animation" message as a missing id.
            if (animationData == null || !animationData.animationFileType().isEmoteCraft()) {
                throw CustomArgument.CustomArgumentException.fromMessageBuilder(
                        new CustomArgument.MessageBuilder("Unknown Animation: ")
                                .appendArgInput()
                );
            }

            return animationData;
        }).replaceSuggestions(ArgumentSuggestions.strings(info -> {
            // Suggestions are empty under the same two conditions that make the parser fail.
            if (plugin.getEmotesManager() == null
                    || !plugin.getServer().getPluginManager().isPluginEnabled("emotecraft")) {
                return new String[0];
            }

            // Null entries in the emotes map are skipped, and only Emotecraft emotes are offered
            // by their animation id.
            return plugin.getEmotesManager().getEmotes().values().stream()
                    .filter(animationData -> animationData != null
                            && animationData.animationFileType().isEmoteCraft())
                    .map(EmoteData::animationId)
                    .toArray(String[]::new);
        }));
    }

    public Argument<EmoteType> customEmoteTypeArgument(String nodeName) {
        // Parses an EmoteType by constant name; the emotes manager must exist even though the
        // lookup itself only uses the enum.
        return new CustomArgument<>(new StringArgument(nodeName), info -> {
            if (plugin.getEmotesManager() == null) {
                throw CustomArgument.CustomArgumentException
                        .fromMessageBuilder(new CustomArgument.MessageBuilder("No Animations Loaded"));
            }

            String input = info.input();
            try {
                // The input is upper-cased before valueOf, so matching ignores case, and a name
                // with no matching constant becomes an "Unknown Emote Type" error.
                return EmoteType.valueOf(input.toUpperCase());
            } catch (IllegalArgumentException exception) {
                throw CustomArgument.CustomArgumentException.fromMessageBuilder(
                        new CustomArgument.MessageBuilder("Unknown Emote Type: ")
                                .appendArgInput()
                );
            }
        }).replaceSuggestions(ArgumentSuggestions.strings(info -> {
            if (plugin.getEmotesManager() == null) {
                return new String[0];
            }

            // Suggestions are the lower-case constant names, which the parser turns back into
            // upper case.
            return Arrays.stream(EmoteType.values()).map(emoteType -> emoteType.name()
                            .toLowerCase())
                    .toArray(String[]::new);
        }));
    }

    public Argument<EmoteData> customEmoteArgument(String nodeName) {
        // Uses TextArgument so emote ids can be typed in quotes; "empty" is accepted even when no
        // emote has that id.
        return new CustomArgument<>(new TextArgument(nodeName), info -> {
            if (plugin.getEmotesManager() == null) {
                throw CustomArgument.CustomArgumentException
                        .fromMessageBuilder(new CustomArgument.MessageBuilder("No Animations Loaded"));
            }

            // Every double quote is removed before lookup, so the quoted suggestion "wave"
            // resolves to the id wave.
            String input = info.input().replace("\"", "");
            EmoteData animationData = plugin.getEmotesManager().getAnimationById(input).orElse(null);

            // Only a failed lookup for any word other than "empty" is an error; for "empty" the
            // parser returns null.
            if (animationData == null && !input.equals("empty")) {
                throw CustomArgument.CustomArgumentException.fromMessageBuilder(
                        new CustomArgument.MessageBuilder("Unknown Animation: ")
                                .appendArgInput()
                );
            }

            return animationData;
        }).replaceSuggestions(ArgumentSuggestions.strings(info -> {
            if (plugin.getEmotesManager() == null) {
                return new String[0];
            }

            // Every key of the emotes map is offered, each wrapped in double quotes to match the
            // quote stripping in the parser.
            String[] emotes = plugin.getEmotesManager().getEmotes().keySet().toArray(new String[0]);
            return Arrays.stream(emotes).map(s -> "\"" + s + "\"").toArray(String[]::new);
        }));
    }

    public Argument<ModelData> customModelDataArgument(String nodeName) {
        // Resolves a model id for the model commands; "empty" with no matching model returns null,
        // and a found model must have a property that is not a layer.
        return new CustomArgument<>(new StringArgument(nodeName), info -> {
            if (plugin.getModelsManager() == null) {
                throw CustomArgument.CustomArgumentException
                        .fromMessageBuilder(new CustomArgument.MessageBuilder("No Models Loaded"));
            }

            var input = info.input();
            ModelData modelData = plugin.getModelsManager().getModelById(input).orElse(null);

            if (modelData == null && !input.equals("empty")) {
                throw CustomArgument.CustomArgumentException.fromMessageBuilder(
                        new CustomArgument.MessageBuilder("Unknown Model: ")
                                .appendArgInput()
                );
            }

            // These checks only run for a model that was found, so the null "empty" result passes
            // straight through.
            if (modelData != null) {
                // A model with no property is rejected before isLayer() is called on it.
                if (modelData.modelProperty() == null) {
                    throw CustomArgument.CustomArgumentException.fromMessageBuilder(
                            new CustomArgument.MessageBuilder("Model has no property: ")
                                    .appendArgInput()
                    );
                }
                // Models marked as layers are rejected here and are reached through
                // customLayerArgument instead.
                if (modelData.modelProperty().isLayer()) {
                    throw CustomArgument.CustomArgumentException.fromMessageBuilder(
                            new CustomArgument.MessageBuilder("Model is layer: ")
                                    .appendArgInput()
                    );
                }
            }

            return modelData;
        }).replaceSuggestions(ArgumentSuggestions.strings(info -> {
            if (plugin.getModelsManager() == null) {
                return new String[0];
            }

            // Mirrors the parser's rules: a null entry in the models map is suggested as "empty",
            // and otherwise only models with a property that is not a layer are offered.
            return plugin.getModelsManager().getModels().values().stream()
                    .filter(modelData -> modelData == null
                            || (modelData.modelProperty() != null && !modelData.modelProperty().isLayer()))
                    .map(modelData -> modelData == null ? "empty" : modelData.modelId())
                    .toArray(String[]::new);
        }));
    }

    public Argument<? extends ILayer> customLayerArgument(String nodeName) {
        // Resolves a layer name within the model already parsed as "model_data"; if that model is
        // null, such as for "empty", parsing fails with "Unknown Model".
        return new CustomArgument<>(new StringArgument(nodeName), info -> {
            if (plugin.getModelsManager() == null) {
                throw CustomArgument.CustomArgumentException
                        .fromMessageBuilder(new CustomArgument.MessageBuilder("No Models Loaded"));
            }

            ModelData modelData = info.previousArgs().getByClass("model_data", ModelData.class);

            if (modelData == null) {
                throw CustomArgument.CustomArgumentException.fromMessageBuilder(
                        new CustomArgument.MessageBuilder("Unknown Model: ")
                                .appendArgInput()
                );
            }

            String input = info.input();
            // Lookup is delegated to the model, and a null result becomes an "Unknown Layer"
            // error.
            ILayer layerData = modelData.getLayer(input);

            if (layerData == null) {
                throw CustomArgument.CustomArgumentException.fromMessageBuilder(
                        new CustomArgument.MessageBuilder("Unknown Layer: ")
                                .appendArgInput()
                );
            }

            return layerData;
        }).replaceSuggestions(ArgumentSuggestions.strings(info -> {
            if (plugin.getModelsManager() == null) {
                return new String[0];
            }

            // Suggestions depend on the model typed earlier, so nothing is offered until a real
            // model is chosen.
            ModelData modelData = info.previousArgs().getByClass("model_data", ModelData.class);

            if (modelData == null) {
                return new String[0];
            }

            // Texture layers owned by a model layer are not suggested on their own
            Set<String> claimedTextureLayers = new HashSet<>();
            // Collects every texture layer id listed by any model layer; e.g. model layer "arm"
            // listing "sleeve" claims "sleeve".
            for (var ml : modelData.modelLayers()) {
                claimedTextureLayers.addAll(ml.textureLayers());
            }

            // Sized for all model and texture layers, the largest list possible before claimed
            // texture layers are dropped.
            List<String> layers = new ArrayList<>(
                    modelData.modelLayers().length + modelData.textureLayers().length);
            layers.addAll(Arrays.stream(modelData.modelLayers())
                    .map(ModelLayer::id)
                    .toList());
            // Continuing the example, texture layers "sleeve" and "cape" add only "cape", so the
            // suggestions are arm and cape.
            Arrays.stream(modelData.textureLayers())
                    .map(TextureLayer::id)
                    .filter(id -> !claimedTextureLayers.contains(id))
                    .forEach(layers::add);

            return layers.toArray(String[]::new);
        }));
    }
}
