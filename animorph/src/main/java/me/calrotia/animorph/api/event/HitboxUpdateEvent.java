/*
 * Carries a player's new and previous hitboxes to listeners; both are fixed at construction, while
 * the cancelled flag starts false and is the only mutable state, set by listeners through
 * setCancelled.
 */
package me.calrotia.animorph.api.event;

import me.calrotia.animorph.common.models.Hitboxes;

public class HitboxUpdateEvent<P> extends AnimorphEvent<P> implements Cancellable {

	private final Hitboxes hitboxes;
	private final Hitboxes previousHitboxes;

	private boolean cancelled;

	public HitboxUpdateEvent(P player, Hitboxes hitboxes, Hitboxes previousHitboxes) {
		super(player);
		this.hitboxes = hitboxes;
		this.previousHitboxes = previousHitboxes;
	}

	public Hitboxes getHitboxes() {
		return this.hitboxes;
	}

	public Hitboxes getPreviousHitboxes() {
		return this.previousHitboxes;
	}

	@Override
	public boolean isCancelled() {
		return this.cancelled;
	}

	@Override
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

}
