/*
 * Emote kinds; declaration order fixes each value's ordinal.
 */
package me.calrotia.animorph.api;

public enum EmoteType {
    MODEL,
    LAYER
}
