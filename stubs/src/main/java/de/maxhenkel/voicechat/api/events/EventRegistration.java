// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.EventRegistration.
package de.maxhenkel.voicechat.api.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventRegistration {
    private final List<Handler<?>> handlers = new CopyOnWriteArrayList<>();

    public <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
        handlers.add(new Handler<>(eventClass, onEvent));
    }

    // Plays the mod's dispatch: every handler registered for a type the event is an instance of receives it.
    public void dispatchEvent(Object event) {
        for (Handler<?> handler : handlers) {
            handler.accept(event);
        }
    }

    private record Handler<T>(Class<T> eventClass, Consumer<T> onEvent) {
        void accept(Object event) {
            if (eventClass.isInstance(event)) {
                onEvent.accept(eventClass.cast(event));
            }
        }
    }
}
