// Stand-in for Mojang Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {

    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString());
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message text, followed by where in the input it went wrong when the input is known. */
    @Override
    public String getMessage() {
        String text = this.message.getString();
        if (this.input == null || this.cursor < 0) {
            return text;
        }
        int end = Math.min(this.input.length(), this.cursor);
        return text + " at position " + end + ": " + this.input.substring(0, end) + "<--[HERE]";
    }
}
