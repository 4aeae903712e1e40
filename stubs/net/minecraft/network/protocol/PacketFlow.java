// Stand-in for Minecraft's PacketFlow (not the real game): which side a connection receives from.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND
}
