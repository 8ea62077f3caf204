/*
 * Contract for registering, looking up and unregistering messages keyed by MessageType.
 */
package me.calrotia.networking.models;

public interface IMessagesManager<T> {

    void registerMessage(MessageType type, T msg);

    void unregister();

    MessageType getMessageTypeByClass(T msg);

}
