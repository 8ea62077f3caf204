package me.calrotia.animorph.api.event;

/**
 * Base of the events fired on an {@link AnimorphEventBus}; P is the player the event is about.
 */
public abstract class AnimorphEvent<P> {
	private final P player;

	protected AnimorphEvent(P player) {
		this.player = player;
	}

	public P getPlayer() {
		return this.player;
	}
}
