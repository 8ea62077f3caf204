/*
 * Holds a pending emote start, its previous emote, target layers and start tick, for listeners
 * that may cancel it.
 */
package me.calrotia.animorph.api.event;

import java.util.Set;

/**
 * Fired before an emote starts, on the whole model or, with layer ids, on those layers;
 * cancelling keeps the previous emote.
 */
public class EmotePlayEvent<P> extends AnimorphEvent<P> implements Cancellable {

	private final String emoteId;
	private final String previousEmoteId;
	private final Set<String> layerIds;
	private final double startTick;

	/**
	 * False until a listener sets it; the firing code reads it afterwards from the event that fire
	 * returns.
	 */
	private boolean cancelled;

	public EmotePlayEvent(P player, String emoteId, String previousEmoteId, Set<String> layerIds, double startTick) {
		super(player);
		this.emoteId = emoteId;
		this.previousEmoteId = previousEmoteId;
		this.layerIds = layerIds;
		this.startTick = startTick;
	}

	public String getEmoteId() {
		return this.emoteId;
	}

	public String getPreviousEmoteId() {
		return this.previousEmoteId;
	}

	public Set<String> getLayerIds() {
		return this.layerIds;
	}

	/**
	 * A null and an empty layer set both mean a whole-model emote, so listeners need no null
	 * check.
	 */
	public boolean isLayerEmote() {
		return this.layerIds != null && !this.layerIds.isEmpty();
	}

	public double getStartTick() {
		return this.startTick;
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
