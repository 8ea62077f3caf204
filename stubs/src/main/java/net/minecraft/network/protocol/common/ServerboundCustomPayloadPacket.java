// Stand-in for Minecraft's net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Has no codec or handle method.
 */
public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<Object> {
}
