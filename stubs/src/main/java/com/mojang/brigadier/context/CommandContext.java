// Stand-in for Mojang Brigadier's com.mojang.brigadier.context.CommandContext.
package com.mojang.brigadier.context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.Command;

public class CommandContext<S> {

    private final S source;
    private final String input;
    private final Map<String, Object> arguments;
    private final Command<S> command;
    private final List<ParsedCommandNode<S>> nodes;

    public CommandContext(S source, String input) {
        this(source, input, new LinkedHashMap<>(), null, new ArrayList<>());
    }

    private CommandContext(S source, String input, Map<String, Object> arguments, Command<S> command, List<ParsedCommandNode<S>> nodes) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.command = command;
        this.nodes = nodes;
    }

    /** A copy with one more parsed node; its command becomes the context's command, its value (if any) an argument. */
    public CommandContext<S> withNode(ParsedCommandNode<S> node, Object argumentValue) {
        Map<String, Object> newArguments = new LinkedHashMap<>(this.arguments);
        if (argumentValue != null) {
            newArguments.put(node.node().getName(), argumentValue);
        }
        List<ParsedCommandNode<S>> newNodes = new ArrayList<>(this.nodes);
        newNodes.add(node);
        return new CommandContext<>(this.source, this.input, newArguments, node.node().getCommand(), newNodes);
    }

    public S getSource() {
        return this.source;
    }

    public String getInput() {
        return this.input;
    }

    public Command<S> getCommand() {
        return this.command;
    }

    public List<ParsedCommandNode<S>> getNodes() {
        return this.nodes;
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = this.arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        // isInstance is false for a primitive class such as int.class, so asking for one throws
        // here, unlike Brigadier, which maps primitive classes to their wrapper classes before
        // this check.
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + clazz);
        }
        return clazz.cast(value);
    }
}
