package me.calrotia.animorph.api.event;

import java.util.Set;

/**
 * Fired before an emote stops; layer ids are null when the whole model's emote stops.
 * Cancelling keeps the emote playing.
 */
public class EmoteStopEvent<P> extends AnimorphEvent<P> implements Cancellable {

	private final String emoteId;
	private final Set<String> layerIds;

	private boolean cancelled;

	public EmoteStopEvent(P player, String emoteId, Set<String> layerIds) {
		super(player);
		this.emoteId = emoteId;
		this.layerIds = layerIds;
	}

	public String getEmoteId() {
		return this.emoteId;
	}

	public Set<String> getLayerIds() {
		return this.layerIds;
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
