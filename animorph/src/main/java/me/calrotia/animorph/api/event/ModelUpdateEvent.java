/*
 * Passes a pending model change, holding the new and previous model ids, to listeners that may
 * cancel it.
 */
package me.calrotia.animorph.api.event;

/**
 * Fired before a player's model changes; cancelling keeps the previous model.
 */
public class ModelUpdateEvent<P> extends AnimorphEvent<P> implements Cancellable {

	private final String modelId;
	private final String previousModelId;

	/**
	 * Starts false; listeners run in registration order, so a later one can undo an earlier
	 * cancel.
	 */
	private boolean cancelled;

	public ModelUpdateEvent(P player, String modelId, String previousModelId) {
		super(player);
		this.modelId = modelId;
		this.previousModelId = previousModelId;
	}

	public String getModelId() {
		return this.modelId;
	}

	public String getPreviousModelId() {
		return this.previousModelId;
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
