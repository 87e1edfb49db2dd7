// Stand-in for brigadier's CommandDispatcher: a tree of literal and argument nodes that parses and runs commands.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    // Parses the whole input against the tree and runs the command of the node it ends on.
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = parse(input, source);
        return context.getCommand().run(context);
    }

    /**
     * Returns the finished context and throws on bad input, whereas brigadier's parse returns a
     * ParseResults that holds the errors.
     */
    public CommandContext<S> parse(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        return descend(root, reader, source, new HashMap<>());
    }

    // The node has just been read; parses what follows it, trying literals before arguments and backtracking.
    private CommandContext<S> descend(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) {
                throw new CommandSyntaxException("Unknown or incomplete command", reader.getString(), reader.getCursor());
            }
            return new CommandContext<>(source, reader.getString(), arguments, node.getCommand(), node);
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException("Expected whitespace to end one argument", reader.getString(), reader.getCursor());
            }
            reader.skip();
        }
        // Nodes after a redirect add to this same argument map; brigadier gives them a child
        // context of their own.
        CommandNode<S> parent = node.getRedirect() != null ? node.getRedirect() : node;
        List<CommandNode<S>> candidates = new ArrayList<>();
        // Every literal is tried before every argument, with backtracking; brigadier tries only
        // the literal matching the next word, if one does.
        for (CommandNode<S> child : parent.getChildren()) if (child instanceof LiteralCommandNode<S>) candidates.add(child);
        for (CommandNode<S> child : parent.getChildren()) if (!(child instanceof LiteralCommandNode<S>)) candidates.add(child);
        CommandSyntaxException best = null;
        int start = reader.getCursor();
        for (CommandNode<S> child : candidates) {
            if (!child.canUse(source)) continue;
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument", reader.getString(), reader.getCursor());
                }
                Map<String, Object> next = new HashMap<>(arguments);
                if (value != null) next.put(child.getName(), value);
                return descend(child, reader, source, next);
            } catch (CommandSyntaxException error) {
                if (best == null || error.getCursor() > best.getCursor()) best = error;
                reader.setCursor(start);
            }
        }
        if (best != null && best.getCursor() > start) throw best;
        throw new CommandSyntaxException(node == root ? "Unknown or incomplete command" : "Incorrect argument for command",
                reader.getString(), start);
    }
}
