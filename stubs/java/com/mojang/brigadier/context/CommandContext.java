// Stand-in for brigadier's CommandContext: the source and the parsed arguments of one run.
package com.mojang.brigadier.context;

import java.util.Map;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;
    private final Command<S> command;
    private final CommandNode<S> node;

    public CommandContext(S source, String input, Map<String, Object> arguments, Command<S> command, CommandNode<S> node) {
        this.source = source;
        this.input = input;
        this.arguments = Map.copyOf(arguments);
        this.command = command;
        this.node = node;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public Command<S> getCommand() {
        return command;
    }

    // The last node the input reached.
    public CommandNode<S> getNode() {
        return node;
    }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // A primitive class such as int.class fails here for an Integer value; brigadier maps
        // primitive classes to their wrappers before checking.
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName()
                    + ", not " + type.getSimpleName());
        }
        return type.cast(value);
    }
}
