// Stand-in for Mojang Brigadier's com.mojang.brigadier.builder.ArgumentBuilder.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {

    private final List<CommandNode<S>> arguments = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected abstract T getThis();

    public abstract CommandNode<S> build();

    /** The child is built now, as it stands. */
    public T then(ArgumentBuilder<S, ?> argument) {
        this.arguments.add(argument.build());
        return this.getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return this.getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this.getThis();
    }

    protected Command<S> getCommand() {
        return this.command;
    }

    protected Predicate<S> getRequirement() {
        return this.requirement;
    }

    protected CommandNode<S> withChildren(CommandNode<S> node) {
        for (CommandNode<S> argument : this.arguments) {
            node.addChild(argument);
        }
        return node;
    }
}
