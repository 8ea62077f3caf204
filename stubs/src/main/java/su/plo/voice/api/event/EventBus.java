// Stand-in for Plasmo Voice's su.plo.voice.api.event.EventBus.
package su.plo.voice.api.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    // Keeps every @EventSubscribe method of the listener that takes one event parameter.
    public void register(Object addon, Object listener) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventSubscribe.class) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                subscriptions.add(new Subscription(listener, method));
            }
        }
    }

    public void fire(Object event) {
        // Subscribers run in the order they were registered; Plasmo Voice's bus orders them by
        // each subscription's priority instead.
        for (Subscription subscription : subscriptions) {
            if (subscription.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    subscription.method().invoke(subscription.listener(), event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("Event listener failed", e.getCause());
                }
            }
        }
    }

    private record Subscription(Object listener, Method method) {
    }
}
