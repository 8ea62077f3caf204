/*
 * Pairs a byte-array conversion for one self-typed message class with that class's message type.
 */
package me.calrotia.networking.interfaces;

import me.calrotia.networking.models.AbstractMessage;
import me.calrotia.networking.models.MessageType;

public interface IModMessage<T extends AbstractMessage<T>> {

	byte[] sendMessage(T message);
	
	MessageType getMessageType();
	
}
