// Stand-in for Mojang Brigadier's com.mojang.brigadier.ParseResults.
package com.mojang.brigadier;

import java.util.Map;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

/** What the parser matched (context), where it stopped (reader) and the errors of the branches it tried there. */
public class ParseResults<S> {

    private final CommandContext<S> context;
    private final StringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    ParseResults(CommandContext<S> context, StringReader reader, Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.context = context;
        this.reader = reader;
        this.exceptions = exceptions;
    }

    CommandContext<S> getContext() {
        return this.context;
    }

    StringReader getReader() {
        return this.reader;
    }

    Map<CommandNode<S>, CommandSyntaxException> getExceptions() {
        return this.exceptions;
    }
}
