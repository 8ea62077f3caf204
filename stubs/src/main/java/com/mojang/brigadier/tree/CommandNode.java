// Stand-in for Mojang Brigadier's com.mojang.brigadier.tree.CommandNode (one class for root, literal and argument nodes).
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public class CommandNode<S> {

    private final String name;
    /** null for the root and for literal nodes. */
    private final ArgumentType<?> type;
    private final SuggestionProvider<S> customSuggestions;
    private final Predicate<S> requirement;
    private Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, SuggestionProvider<S> customSuggestions, Predicate<S> requirement, Command<S> command) {
        this.name = name;
        this.type = type;
        this.customSuggestions = customSuggestions;
        this.requirement = requirement;
        this.command = command;
    }

    public String getName() {
        return this.name;
    }

    public Command<S> getCommand() {
        return this.command;
    }

    public boolean isLiteral() {
        return this.type == null;
    }

    public Collection<CommandNode<S>> getChildren() {
        return this.children.values();
    }

    public CommandNode<S> getChild(String name) {
        return this.children.get(name);
    }

    public boolean canUse(S source) {
        return this.requirement.test(source);
    }

    /** A child with a name already present is merged into the existing one. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = this.children.get(node.name);
        if (existing == null) {
            this.children.put(node.name, node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        for (CommandNode<S> grandchild : node.getChildren()) {
            existing.addChild(grandchild);
        }
    }

    /** Reads this node from the input; returns the argument's value, or null for a literal. */
    public Object parse(StringReader reader) throws CommandSyntaxException {
        if (this.type != null) {
            return this.type.parse(reader);
        }
        String remaining = reader.getRemaining();
        if (remaining.startsWith(this.name) && (remaining.length() == this.name.length() || remaining.charAt(this.name.length()) == ' ')) {
            reader.setCursor(reader.getCursor() + this.name.length());
            return null;
        }
        // This message does not name the literal, unlike Brigadier, whose error for a wrong
        // literal reads "Expected literal" followed by the literal's name.
        throw new CommandSyntaxException(new LiteralMessage("Incorrect literal for command"), reader.getString(), reader.getCursor());
    }

    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) throws CommandSyntaxException {
        if (this.type == null) {
            if (this.name.toLowerCase().startsWith(builder.getRemaining().toLowerCase())) {
                builder.suggest(this.name);
            }
            return builder.buildFuture();
        }
        if (this.customSuggestions != null) {
            return this.customSuggestions.getSuggestions(context, builder);
        }
        return this.type.listSuggestions(context, builder);
    }
}
