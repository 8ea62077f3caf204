// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument (player arguments only).
package net.minecraft.commands.arguments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {

    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument player() {
        return new EntityArgument(true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        // Selectors need no permission level here, while the game requires level 2 to use one.
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.size() != 1) {
            throw noPlayerFound();
        }
        return players.get(0);
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) {
            throw noPlayerFound();
        }
        return players;
    }

    private static CommandSyntaxException noPlayerFound() {
        return new CommandSyntaxException(new LiteralMessage("No player was found"));
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.canRead() || reader.peek() != '@') {
            String name = reader.readString();
            // Names longer than 16 characters fail, so a UUID, which the game accepts here, is
            // rejected.
            if (name.isEmpty() || name.length() > 16) {
                reader.setCursor(start);
                throw reader.error("Invalid name or UUID");
            }
            return new EntitySelector(name, ' ');
        }
        reader.skip();
        if (!reader.canRead()) {
            throw reader.error("Missing selector type");
        }
        char type = reader.read();
        if ("aeprs".indexOf(type) < 0) {
            reader.setCursor(start);
            throw reader.error("Unknown selector type '@" + type + "'");
        }
        if (this.single && (type == 'a' || type == 'e')) {
            reader.setCursor(start);
            throw reader.error("Only one player is allowed, but the provided selector allows more than one");
        }
        // Every @e fails, even where the game would accept one limited to players by its options,
        // which this parser never reads.
        if (type == 'e') {
            reader.setCursor(start);
            throw reader.error("Only players may be affected by this command, but the provided selector includes entities");
        }
        return new EntitySelector(null, type);
    }

    /** The selectors and the names of the players online. */
    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> candidates = new ArrayList<>(List.of("@p", "@a", "@r", "@s"));
        if (context.getSource() instanceof CommandSourceStack source && source.getServer() != null) {
            source.getServer().getPlayerList().getPlayers().forEach(p -> candidates.add(p.getName().getString()));
        }
        return SharedSuggestionProvider.suggest(candidates, builder);
    }
}
