// Stand-in for Mojang Brigadier's com.mojang.brigadier.CommandDispatcher.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {

    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true, null);

    /**
     * Nothing is returned, unlike Brigadier, whose register returns the built literal node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        this.root.addChild(command.build());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return this.execute(this.parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            if (parse.getContext().getNodes().isEmpty()) {
                throw reader.error("Unknown or incomplete command");
            }
            throw reader.error("Incorrect argument for command");
        }
        CommandContext<S> context = parse.getContext();
        if (context.getCommand() == null) {
            throw reader.error("Unknown or incomplete command");
        }
        // The one matched command runs once and its result is returned as is; Brigadier's execute
        // also handles forks and redirects and reports each result to its result consumer.
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String input, S source) {
        return this.parseNodes(this.root, new StringReader(input), new CommandContext<>(source, input));
    }

    /**
     * Tries every child usable by the source (only the matching literal when the next word names one),
     * descends after a space and keeps the branch that read the most input without errors.
     */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContext<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int start = original.getCursor();
        for (CommandNode<S> child : this.relevantNodes(node, original)) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(original);
            CommandContext<S> context;
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
                context = contextSoFar.withNode(new ParsedCommandNode<>(child, start, reader.getCursor()), value);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            if (reader.canRead(2)) {
                reader.skip();
                // The parser descends into the child itself, with no redirect followed, whereas
                // Brigadier continues from a redirecting child's target and needs only one more
                // character to do so.
                potentials.add(this.parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (!potentials.isEmpty()) {
            ParseResults<S> best = potentials.get(0);
            for (ParseResults<S> candidate : potentials) {
                if (best.getReader().canRead() && !candidate.getReader().canRead()
                        || best.getReader().canRead() == candidate.getReader().canRead()
                        && !best.getExceptions().isEmpty() && candidate.getExceptions().isEmpty()) {
                    best = candidate;
                }
            }
            return best;
        }
        return new ParseResults<>(contextSoFar, original, errors);
    }

    private Collection<CommandNode<S>> relevantNodes(CommandNode<S> node, StringReader reader) {
        String remaining = reader.getRemaining();
        int space = remaining.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? remaining : remaining.substring(0, space));
        if (literal != null && literal.isLiteral()) {
            return List.of(literal);
        }
        return node.getChildren().stream().filter(child -> !child.isLiteral()).toList();
    }

    /** Suggestions for the end of the parsed input, from the children of the node the cursor follows. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        CommandContext<S> context = parse.getContext();
        String input = context.getInput();
        int cursor = input.length();
        CommandNode<S> parent = this.root;
        int start = 0;
        List<ParsedCommandNode<S>> nodes = context.getNodes();
        if (!nodes.isEmpty()) {
            ParsedCommandNode<S> last = nodes.get(nodes.size() - 1);
            if (last.end() < cursor) {
                parent = last.node();
                start = last.end() + 1;
            } else {
                for (ParsedCommandNode<S> parsed : nodes) {
                    if (parsed.start() <= cursor && cursor <= parsed.end()) {
                        start = parsed.start();
                        break;
                    }
                    parent = parsed.node();
                }
            }
        }
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            try {
                futures.add(child.listSuggestions(context, new SuggestionsBuilder(input, Math.min(start, cursor))));
            } catch (CommandSyntaxException e) {
                // A provider that fails offers nothing.
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(ignored -> Suggestions.merge(futures.stream().map(CompletableFuture::join).toList()));
    }
}
