// Stand-in for Mojang Brigadier's com.mojang.brigadier.exceptions.DynamicCommandExceptionType.
package com.mojang.brigadier.exceptions;

import java.util.function.Function;

import com.mojang.brigadier.Message;

public class DynamicCommandExceptionType {

    private final Function<Object, Message> function;

    public DynamicCommandExceptionType(Function<Object, Message> function) {
        this.function = function;
    }

    /**
     * Brigadier passes this type into the exception as well; this stub keeps only the message.
     */
    public CommandSyntaxException create(Object arg) {
        return new CommandSyntaxException(this.function.apply(arg));
    }
}
