/*
 * Passes a pending layer state change, with the state before it, to listeners that may cancel it.
 */
package me.calrotia.animorph.api.event;

/**
 * Fired before a layer is shown or hidden; cancelling keeps its previous state.
 */
public class LayerUpdateEvent<P> extends AnimorphEvent<P> implements Cancellable {

	private final String layerId;
	private final boolean state;
	private final boolean previousState;

	/**
	 * Starts false; AnimorphEventBus.fire returns this same event so the caller can read it.
	 */
	private boolean cancelled;

	public LayerUpdateEvent(P player, String layerId, boolean state, boolean previousState) {
		super(player);
		this.layerId = layerId;
		this.state = state;
		this.previousState = previousState;
	}

	public String getLayerId() {
		return this.layerId;
	}

	public boolean getState() {
		return this.state;
	}

	public boolean getPreviousState() {
		return this.previousState;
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
