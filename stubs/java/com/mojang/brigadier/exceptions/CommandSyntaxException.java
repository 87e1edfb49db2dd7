// Stand-in for brigadier's CommandSyntaxException: input that is not a known command or a valid argument.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        // Appends all the input, not brigadier's ten characters before the cursor and <--[HERE].
        super(input == null ? message : message + " at position " + cursor + ": " + input, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() {
        return rawMessage;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
