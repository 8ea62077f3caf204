package me.calrotia.animorph.api.event;

/**
 * An event a listener can cancel; the code that fires it decides what cancelling prevents.
 */
public interface Cancellable {
	boolean isCancelled();

	void setCancelled(boolean cancelled);
}
