// Stand-in for Minecraft's Connection (not the real game): the netty handler of one player's connection.
package net.minecraft.network;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import net.minecraft.network.protocol.PacketFlow;

public class Connection extends ChannelInboundHandlerAdapter {
    private final PacketFlow receiving;
    private final boolean memoryConnection;

    /** {@code memoryConnection}: the host's own in-process connection rather than one over the network. */
    public Connection(PacketFlow receiving, boolean memoryConnection) {
        this.receiving = receiving;
        this.memoryConnection = memoryConnection;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
    }

    /**
     * The game checks for a local channel instead.
     */
    public boolean isMemoryConnection() {
        return memoryConnection;
    }
}
