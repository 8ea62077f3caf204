/*
 * Passes a pending first-person property change, with the property it replaces, to listeners that
 * may cancel it.
 */
package me.calrotia.animorph.api.event;

import me.calrotia.animorph.api.IFirstPersonProperty;

/**
 * Fired before a player's first-person property changes; cancelling keeps the previous one.
 */
public class FirstPersonPropertyUpdateEvent<P> extends AnimorphEvent<P> implements Cancellable {

	private final IFirstPersonProperty property;
	private final IFirstPersonProperty previousProperty;

	/**
	 * Starts false, so the change goes ahead unless some listener calls setCancelled(true).
	 */
	private boolean cancelled;

	/**
	 * Both properties are kept by reference; the event neither copies nor checks them.
	 */
	public FirstPersonPropertyUpdateEvent(P player, IFirstPersonProperty property, IFirstPersonProperty previousProperty) {
		super(player);
		this.property = property;
		this.previousProperty = previousProperty;
	}

	public IFirstPersonProperty getProperty() {
		return this.property;
	}

	public IFirstPersonProperty getPreviousProperty() {
		return this.previousProperty;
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
