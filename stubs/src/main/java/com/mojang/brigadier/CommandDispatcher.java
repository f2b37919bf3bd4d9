// Stand-in for Brigadier's CommandDispatcher: registers command trees, parses input against them and runs the matched command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.SuggestionContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    public static final String ARGUMENT_SEPARATOR = " ";
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';
    private final RootCommandNode<S> root;
    private ResultConsumer<S> consumer = (c, success, result) -> { };

    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }
    public CommandDispatcher() { this(new RootCommandNode<>()); }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }
    public void setConsumer(ResultConsumer<S> consumer) { this.consumer = consumer; }
    public RootCommandNode<S> getRoot() { return root; }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(new StringReader(input), source); }
    public int execute(StringReader input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getReader().canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (parse.getContext().getRange().isEmpty()) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(parse.getReader());
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(parse.getReader());
        }
        String command = parse.getReader().getString();
        CommandContext<S> original = parse.getContext().build(command);
        List<CommandContext<S>> contexts = List.of(original);
        int result = 0, successes = 0;
        boolean forked = false, found = false;
        while (contexts != null) {
            List<CommandContext<S>> next = null;
            for (CommandContext<S> context : contexts) {
                CommandContext<S> child = context.getChild();
                if (child != null) {
                    forked |= context.isForked();
                    if (child.hasNodes()) {
                        found = true;
                        RedirectModifier<S> modifier = context.getRedirectModifier();
                        if (next == null) next = new ArrayList<>();
                        if (modifier == null) next.add(child.copyFor(context.getSource()));
                        else {
                            try {
                                for (S s : modifier.apply(context)) next.add(child.copyFor(s));
                            } catch (CommandSyntaxException e) {
                                consumer.onCommandComplete(context, false, 0);
                                if (!forked) throw e;
                            }
                        }
                    }
                } else if (context.getCommand() != null) {
                    found = true;
                    try {
                        int value = context.getCommand().run(context);
                        result += value;
                        consumer.onCommandComplete(context, true, value);
                        successes++;
                    } catch (CommandSyntaxException e) {
                        consumer.onCommandComplete(context, false, 0);
                        if (!forked) throw e;
                    }
                }
            }
            contexts = next;
        }
        if (!found) {
            consumer.onCommandComplete(original, false, 0);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(parse.getReader());
        }
        return forked ? successes : result;
    }

    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }
    public ParseResults<S> parse(StringReader command, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(this, source, root, command.getCursor());
        return parseNodes(root, command, context);
    }
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = originalReader.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            try {
                try {
                    child.parse(reader, context);
                } catch (RuntimeException e) {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherParseException().createWithContext(reader, e.getMessage());
                }
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                reader.setCursor(cursor);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(child.getRedirect() == null ? 2 : 1)) {
                reader.skip();
                if (child.getRedirect() != null) {
                    CommandContextBuilder<S> childContext = new CommandContextBuilder<>(this, source, child.getRedirect(), reader.getCursor());
                    ParseResults<S> parse = parseNodes(child.getRedirect(), reader, childContext);
                    context.withChild(parse.getContext());
                    return new ParseResults<>(context, parse.getReader(), parse.getExceptions());
                }
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (!potentials.isEmpty()) {
            potentials.sort((a, b) -> {
                if (!a.getReader().canRead() && b.getReader().canRead()) return -1;
                if (a.getReader().canRead() && !b.getReader().canRead()) return 1;
                if (a.getExceptions().isEmpty() && !b.getExceptions().isEmpty()) return -1;
                if (!a.getExceptions().isEmpty() && b.getExceptions().isEmpty()) return 1;
                return 0;
            });
            return potentials.get(0);
        }
        return new ParseResults<>(contextSoFar, originalReader, errors);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) { return getCompletionSuggestions(parse, parse.getReader().getTotalLength()); }
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContextBuilder<S> context = parse.getContext();
        SuggestionContext<S> nodeBefore = context.findSuggestionContext(cursor);
        int start = Math.min(nodeBefore.startPos, cursor);
        String full = parse.getReader().getString(), truncated = full.substring(0, cursor);
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> node : nodeBefore.parent.getChildren()) {
            try {
                // Each node's suggestion future is joined here, which blocks, and a
                // RuntimeException is swallowed like a syntax error; Brigadier catches only
                // CommandSyntaxException and merges the futures asynchronously once all complete.
                all.add(node.listSuggestions(context.build(truncated), new SuggestionsBuilder(truncated, start)).join());
            } catch (CommandSyntaxException | RuntimeException ignored) {
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(full, all));
    }

    public Collection<String> getPath(CommandNode<S> target) {
        List<String> path = new ArrayList<>();
        if (findPath(root, target, path)) return path;
        return List.of();
    }
    private boolean findPath(CommandNode<S> node, CommandNode<S> target, List<String> path) {
        if (node == target) return true;
        for (CommandNode<S> child : node.getChildren()) {
            path.add(child.getName());
            if (findPath(child, target, path)) return true;
            path.remove(path.size() - 1);
        }
        return false;
    }
    public CommandNode<S> findNode(Collection<String> path) {
        CommandNode<S> node = root;
        for (String name : path) { node = node.getChild(name); if (node == null) return null; }
        return node;
    }
    public String[] getAllUsage(CommandNode<S> node, S source, boolean restricted) {
        List<String> out = new ArrayList<>();
        collectUsage(node, source, out, "", restricted);
        return out.toArray(new String[0]);
    }
    private void collectUsage(CommandNode<S> node, S source, List<String> out, String prefix, boolean restricted) {
        if (restricted && !node.canUse(source)) return;
        if (node.getCommand() != null) out.add(prefix);
        // Every redirect is shown as " -> ..." here; Brigadier writes "..." for a redirect to the
        // root and "-> " plus the target node's usage text otherwise.
        if (node.getRedirect() != null) { out.add(prefix.isEmpty() ? node.getUsageText() + " -> ..." : prefix + " -> ..."); return; }
        for (CommandNode<S> child : node.getChildren()) collectUsage(child, source, out, prefix.isEmpty() ? child.getUsageText() : prefix + ARGUMENT_SEPARATOR + child.getUsageText(), restricted);
    }
}
