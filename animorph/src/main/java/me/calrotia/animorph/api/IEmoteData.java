/*
 * Emote data contract exposing only its animation's id.
 */
package me.calrotia.animorph.api;

public interface IEmoteData {
    String animationId();
}
