/*
 * Builds the /animorph command tree with the shaded CommandAPI and registers it, with reload,
 * model, layer, emote and emote-parser subcommands behind OP permission. Each subcommand turns its
 * string inputs into plugin data through the custom argument builders at the bottom. Those
 * builders look up ids in the plugin's animations or models manager, reject unknown ids with a
 * CommandAPI error, and take tab suggestions from the same manager. The executors then pass the
 * resolved data to the plugin's morph API for each selected player. The layer argument reads the
 * model argument parsed before it, so argument order in the layer subcommand matters.
 */
package me.calrotia.animorph.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import lombok.RequiredArgsConstructor;

import me.calrotia.animorph.Animorph;
import me.calrotia.animorph.common.interfaces.ILayer;
import me.calrotia.animorph.common.models.AnimationData;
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

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * Lombok generates a constructor that takes the final plugin field.
 */
@RequiredArgsConstructor
public class MainCommand {

    /**
     * Managers, file handlers, the morph API and the server are all read through this field inside
     * the lambdas. The values used are therefore the ones current when a command runs or suggests,
     * not when it was built.
     */
    private final Animorph plugin;

    /**
     * Removes the command registered under "animorph", so registerBaseCommand can then build and
     * register the tree again.
     */
    public void unregisterBaseCommand() {
        CommandAPI.unregister("animorph");
    }

    public void registerBaseCommand() {
        // Each register* helper only builds a subcommand object and registers nothing itself. All
        // of them become live together when the base command registers below.
        CommandAPICommand[] subCommands = new CommandAPICommand[]{
                registerReloadCommand(),
                registerModelCommand(),
                registerLayerCommand(),
                registerEmoteCommand(),
                registerEmoteParserCommand()
        };

        // The OP permission and the aliases are set on the base node, so every subcommand sits
        // behind them.
        CommandAPICommand baseCommand = new CommandAPICommand("animorph")
                .withSubcommands(subCommands)
                .withPermission(CommandPermission.OP)
                .withAliases("anim", "morph", "morpher");

        baseCommand.register();
    }

    private CommandAPICommand registerReloadCommand() {
        return new CommandAPICommand("reload")
                .executes((commandSender, commandArguments) -> {
                    // All three file sources and the config reload before the two manager loads
                    // run, so both loads come after every reload call in this handler.
                    plugin.getAnimationsFile().reloadFiles();
                    plugin.getModelsFile().reloadFiles();
                    plugin.getTexturesFile().reloadFiles();
                    plugin.getConfigFile().reload();

                    plugin.getAnimationsManager().load();
                    plugin.getModelsManager().load();

                    commandSender.sendMessage(Component.text("Reloaded config"));
                });
    }

    private CommandAPICommand registerEmoteCommand() {
        return new CommandAPICommand("emote")
                .withArguments(customAnimationDataArgument("animation_data"))
                .withArguments(new EntitySelectorArgument.ManyPlayers("players"))
                .executes((commandSender, commandArguments) -> {
                    // For input "empty" with no matching id, the animation argument yields null,
                    // and that null goes to playEmote unchanged.
                    AnimationData animationData = commandArguments.getByClass("animation_data", AnimationData.class);
                    Collection<Player> players = commandArguments.getByClass("players", Collection.class);

                    // An empty selection gets a message instead of silently doing nothing.
                    if (players == null || players.isEmpty()) {
                        commandSender.sendMessage(Component.text("No players"));
                        return;
                    }

                    players.forEach(player -> plugin.getMorphAPI().playEmote(player, animationData));
                });
    }

    private CommandAPICommand registerEmoteParserCommand() {
        return new CommandAPICommand("emote-parser")
                .withArguments(customEmotecraftAnimationDataArgument("animation_data"))
                .executes((commandSender, commandArguments) -> {
                    AnimationData animationData = commandArguments.getByClass("animation_data", AnimationData.class);

                    if (animationData == null) {
                        commandSender.sendMessage(Component.text("No animation data"));
                        return;
                    }

                    String animationContent = animationData.animationContent();

                    if (animationContent == null) {
                        commandSender.sendMessage(Component.text("No animation content"));
                        return;
                    }

                    // The confirmation path is built from the animation id; for example, id "wave"
                    // gives animations/parser/wave.animation.json.
                    plugin.getAnimationsManager().parserAndSaveEmoteCraftAnimation(animationData);

                    commandSender.sendMessage(Component.text("Successfully parsed animation, go to animations/parser/" + animationData.animationId() + ".animation.json"));
                });
    }

    private CommandAPICommand registerModelCommand() {
        return new CommandAPICommand("model")
                .withArguments(customModelDataArgument("model_data"))
                .withArguments(new EntitySelectorArgument.ManyPlayers("players"))
                .executes((commandSender, commandArguments) -> {
                    // For input "empty", modelData is null and is passed to updateModel with the
                    // true flag.
                    ModelData modelData = commandArguments.getByClass("model_data", ModelData.class);
                    Collection<Player> players = commandArguments.getByClass("players", Collection.class);

                    if (players == null || players.isEmpty()) {
                        commandSender.sendMessage(Component.text("No players"));
                        return;
                    }

                    players.forEach(player -> plugin.getMorphAPI().updateModel(player, modelData, true));
                });
    }

    private CommandAPICommand registerLayerCommand() {
        // model_data must come before layer, because the layer parser and its suggestions read
        // model_data from previousArgs.
        return new CommandAPICommand("layer")
                .withArguments(customModelDataArgument("model_data"))
                .withArguments(customLayerArgument("layer"))
                .withArguments(new EntitySelectorArgument.ManyPlayers("players"))
                .withArguments(new BooleanArgument("state"))
                .executes((commandSender, commandArguments) -> {
                    ILayer layer = commandArguments.getByClass("layer", ILayer.class);
                    Collection<Player> players = commandArguments.getByClass("players", Collection.class);
                    boolean state = commandArguments.getByClass("state", Boolean.class);

                    if (players == null || players.isEmpty()) {
                        commandSender.sendMessage(Component.text("No players"));
                        return;
                    }

                    if (layer == null) {
                        commandSender.sendMessage(Component.text("layer not found"));
                        return;
                    }

                    players.forEach(player -> plugin.getMorphAPI().applyLayer(player, layer, state));
                });
    }

    /**
     * Accepts only ids of loaded animations whose file type is Emotecraft, and only while the
     * "emotecraft" plugin is enabled. The suggestions apply the same two checks and return no ids
     * when either fails.
     */
    public Argument<AnimationData> customEmotecraftAnimationDataArgument(String nodeName) {
        return new CustomArgument<>(new StringArgument(nodeName), (info) -> {
            if (!plugin.getServer().getPluginManager().isPluginEnabled("emotecraft")) {
                throw CustomArgument.CustomArgumentException.fromMessageBuilder(new CustomArgument.MessageBuilder("Emotecraft plugin is not enabled"));
            }

            // The manager is checked before use, so an unloaded manager gives a readable argument
            // error.
            if (plugin.getAnimationsManager() == null) {
                throw CustomArgument.CustomArgumentException.fromMessageBuilder(new CustomArgument.MessageBuilder("No Animations Loaded"));
            }

            String input = info.input();

            AnimationData animationData = plugin.getAnimationsManager().getAnimationById(input).orElse(null);

            // An unknown id and a non-Emotecraft id give the same "Unknown Animation" error, so
            // this parser never returns null.
            if (animationData == null || !animationData.animationFileType().isEmoteCraft()) {
                throw CustomArgument.CustomArgumentException.fromMessageBuilder(new CustomArgument.MessageBuilder("Unknown Animation: ").appendArgInput());
            }

            return animationData;
        }).replaceSuggestions(ArgumentSuggestions.strings(info -> {
            if (plugin.getAnimationsManager() == null || !plugin.getServer().getPluginManager().isPluginEnabled("emotecraft")) {
                return new String[0];
            }

            // Null map values are filtered out before their file type is read.
            return plugin.getAnimationsManager().getAnimations()
                    .values()
                    .stream()
                    .filter(animationData -> animationData != null && animationData.animationFileType().isEmoteCraft())
                    .map(AnimationData::animationId)
                    .toArray(String[]::new);
        }));
    }

    /**
     * Unlike the Emotecraft variant, the literal "empty" is accepted when no animation has that
     * id, and it parses to null. If an animation is actually named "empty", that animation is
     * returned instead.
     */
    public Argument<AnimationData> customAnimationDataArgument(String nodeName) {
        return new CustomArgument<>(new StringArgument(nodeName), (info) -> {
            if (plugin.getAnimationsManager() == null) {
                throw CustomArgument.CustomArgumentException.fromMessageBuilder(new CustomArgument.MessageBuilder("No Animations Loaded"));
            }

            String input = info.input();

            AnimationData animationData = plugin.getAnimationsManager().getAnimationById(input).orElse(null);

            if (animationData == null && !input.equals("empty")) {
                throw CustomArgument.CustomArgumentException.fromMessageBuilder(new CustomArgument.MessageBuilder("Unknown Animation: ").appendArgInput());
            }

            return animationData;
        }).replaceSuggestions(ArgumentSuggestions.strings(info -> {
            if (plugin.getAnimationsManager() == null) {
                return new String[0];
            }

            // Suggestions are every animation key, Emotecraft ones included. "empty" is offered
            // only if it is itself a key.
            return plugin.getAnimationsManager().getAnimations().keySet().toArray(String[]::new);
        }));
    }

    /**
     * Applies the same "empty"-means-null rule as the animation argument. It also rejects models
     * flagged as layers, so only base models reach the model and layer subcommands.
     */
    public Argument<ModelData> customModelDataArgument(String nodeName) {
        return new CustomArgument<>(new StringArgument(nodeName), (info) -> {
            if (plugin.getModelsManager() == null) {
                throw CustomArgument.CustomArgumentException.fromMessageBuilder(new CustomArgument.MessageBuilder("No Models Loaded"));
            }

            String input = info.input();

            ModelData modelData = plugin.getModelsManager().getModelById(input).orElse(null);

            if (modelData == null && !input.equals("empty")) {
                throw CustomArgument.CustomArgumentException.fromMessageBuilder(new CustomArgument.MessageBuilder("Unknown Model: ").appendArgInput());
            }

            if (modelData != null && modelData.modelProperty().isLayer()) {
                throw CustomArgument.CustomArgumentException.fromMessageBuilder(new CustomArgument.MessageBuilder("Model is layer: ").appendArgInput());
            }

            return modelData;
        }).replaceSuggestions(ArgumentSuggestions.strings(info -> {
            if (plugin.getModelsManager() == null) {
                return new String[0];
            }

            // Null values in the models map are offered as "empty" and layer models are left out,
            // which matches what the parser accepts.
            return plugin.getModelsManager().getModels().values()
                    .stream()
                    .filter(modelData -> modelData == null || !modelData.modelProperty().isLayer())
                    .map(modelData -> (modelData == null) ? "empty" : modelData.modelId())
                    .toArray(String[]::new);
        }));
    }

    /**
     * Looks the layer id up inside the model already parsed as "model_data". An "empty" model
     * parses to null there, so it fails here with "Unknown Model", and the message carries this
     * argument's own input.
     */
    public Argument<? extends ILayer> customLayerArgument(String nodeName) {
        return new CustomArgument<>(new StringArgument(nodeName), (info) -> {
            if (plugin.getModelsManager() == null) {
                throw CustomArgument.CustomArgumentException.fromMessageBuilder(new CustomArgument.MessageBuilder("No Models Loaded"));
            }

            ModelData modelData = info.previousArgs().getByClass("model_data", ModelData.class);

            if (modelData == null) {
                throw CustomArgument.CustomArgumentException.fromMessageBuilder(new CustomArgument.MessageBuilder("Unknown Model: ").appendArgInput());
            }

            String input = info.input();
            ILayer layer = modelData.getLayer(input);

            if (layer == null) {
                throw CustomArgument.CustomArgumentException.fromMessageBuilder(new CustomArgument.MessageBuilder("Unknown Layer: ").appendArgInput());
            }

            return layer;
        }).replaceSuggestions(ArgumentSuggestions.strings(info -> {
            if (plugin.getModelsManager() == null) {
                return new String[0];
            }

            // With no model parsed yet, or an "empty" one, no layer ids can be offered.
            ModelData modelData = info.previousArgs().getByClass("model_data", ModelData.class);

            if (modelData == null) {
                return new String[0];
            }

            // The capacity is the sum of both layer counts; for example, 2 model layers and 3
            // texture layers give 5 slots.
            List<String> layers = new ArrayList<>(modelData.modelLayers().length + modelData.textureLayers().length);

            // Model layer ids are listed before texture layer ids, in array order.
            layers.addAll(Arrays.stream(modelData.modelLayers()).map(ModelLayer::id).toList());
            layers.addAll(Arrays.stream(modelData.textureLayers()).map(TextureLayer::id).toList());

            return layers.toArray(String[]::new);
        }));
    }

}
