// Stand-in for Brigadier's CommandContextBuilder: collects the context while parsing.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final CommandNode<S> rootNode;
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private final CommandDispatcher<S> dispatcher;
    private S source;
    private Command<S> command;
    private CommandContextBuilder<S> child;
    private StringRange range;
    private RedirectModifier<S> modifier;
    private boolean forks;

    public CommandContextBuilder(CommandDispatcher<S> dispatcher, S source, CommandNode<S> rootNode, int start) {
        this.dispatcher = dispatcher; this.source = source; this.rootNode = rootNode; this.range = StringRange.at(start);
    }

    public CommandContextBuilder<S> withSource(S source) { this.source = source; return this; }
    public S getSource() { return source; }
    public CommandNode<S> getRootNode() { return rootNode; }
    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> arg) { arguments.put(name, arg); return this; }
    public Map<String, ParsedArgument<S, ?>> getArguments() { return arguments; }
    public CommandContextBuilder<S> withCommand(Command<S> command) { this.command = command; return this; }
    public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange range) {
        nodes.add(new ParsedCommandNode<>(node, range));
        this.range = StringRange.encompassing(this.range, range);
        this.modifier = node.getRedirectModifier();
        this.forks = node.isFork();
        return this;
    }
    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> c = new CommandContextBuilder<>(dispatcher, source, rootNode, range.getStart());
        c.command = command; c.arguments.putAll(arguments); c.nodes.addAll(nodes); c.child = child; c.range = range; c.forks = forks; c.modifier = modifier;
        return c;
    }
    public CommandContextBuilder<S> withChild(CommandContextBuilder<S> child) { this.child = child; return this; }
    public CommandContextBuilder<S> getChild() { return child; }
    public CommandContextBuilder<S> getLastChild() { CommandContextBuilder<S> c = this; while (c.child != null) c = c.child; return c; }
    public Command<S> getCommand() { return command; }
    public List<ParsedCommandNode<S>> getNodes() { return nodes; }
    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), command, rootNode, new ArrayList<>(nodes), range, child == null ? null : child.build(input), modifier, forks);
    }
    public CommandDispatcher<S> getDispatcher() { return dispatcher; }
    public StringRange getRange() { return range; }
    public SuggestionContext<S> findSuggestionContext(int cursor) {
        if (range.getStart() > cursor) throw new IllegalStateException("Can't find node before cursor");
        if (range.getEnd() < cursor) {
            if (child != null) return child.findSuggestionContext(cursor);
            if (!nodes.isEmpty()) { ParsedCommandNode<S> last = nodes.get(nodes.size() - 1); return new SuggestionContext<>(last.getNode(), last.getRange().getEnd() + 1); }
            return new SuggestionContext<>(rootNode, range.getStart());
        }
        CommandNode<S> prev = rootNode;
        for (ParsedCommandNode<S> n : nodes) {
            if (n.getRange().getStart() <= cursor && cursor <= n.getRange().getEnd()) return new SuggestionContext<>(prev, n.getRange().getStart());
            prev = n.getNode();
        }
        // When prev is null this stub returns a context anyway, unlike Brigadier, which throws
        // IllegalStateException.
        return new SuggestionContext<>(prev, range.getStart());
    }
}
