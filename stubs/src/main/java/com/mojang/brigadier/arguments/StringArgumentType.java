// Stand-in for Mojang Brigadier's com.mojang.brigadier.arguments.StringArgumentType.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {

    private final boolean quotable;

    private StringArgumentType(boolean quotable) {
        this.quotable = quotable;
    }

    /** One unquoted word. */
    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    /** A quoted string with escapes, or one unquoted word. */
    public static StringArgumentType string() {
        return new StringArgumentType(true);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        return this.quotable ? reader.readString() : reader.readUnquotedString();
    }
}
