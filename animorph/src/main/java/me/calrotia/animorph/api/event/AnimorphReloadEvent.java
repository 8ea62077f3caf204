package me.calrotia.animorph.api.event;

/**
 * Fired after /animorph reload has reloaded the config files, emotes and models. It is about no
 * player.
 */
public class AnimorphReloadEvent extends AnimorphEvent<Void> {
	public AnimorphReloadEvent() {
		super(null);
	}
}
