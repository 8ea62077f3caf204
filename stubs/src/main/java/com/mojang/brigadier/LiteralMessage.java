// Stand-in for Mojang Brigadier's com.mojang.brigadier.LiteralMessage.
package com.mojang.brigadier;

/**
 * Brigadier's LiteralMessage returns its text from toString; this stub keeps Object's default
 * toString.
 */
public class LiteralMessage implements Message {

    private final String string;

    public LiteralMessage(String string) {
        this.string = string;
    }

    @Override
    public String getString() {
        return this.string;
    }
}
