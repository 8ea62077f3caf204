package me.calrotia.animorph.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Listeners registered by event class. Firing an event calls, in registration order, every
 * listener whose class the event is an instance of, and returns the event so the caller can read
 * what the listeners changed.
 */
public class AnimorphEventBus {
	private record Listener<E>(Class<E> type, Consumer<E> consumer) {
		void accept(Object event) {
			if (type.isInstance(event)) consumer.accept(type.cast(event));
		}
	}

	private final List<Listener<?>> listeners = new CopyOnWriteArrayList<>();

	public <E extends AnimorphEvent<?>> void register(Class<E> type, Consumer<E> listener) {
		listeners.add(new Listener<>(type, listener));
	}

	public <E extends AnimorphEvent<?>> E fire(E event) {
		for (Listener<?> listener : listeners) {
			listener.accept(event);
		}
		return event;
	}
}
