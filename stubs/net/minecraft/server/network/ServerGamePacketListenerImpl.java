// Stand-in for Minecraft's ServerGamePacketListenerImpl (not the real game): a player's packet listener.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public final ServerPlayer player;
    public final PlayerChunkSender chunkSender;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        super(connection);
        this.player = player;
        this.chunkSender = new PlayerChunkSender(connection.isMemoryConnection());
        player.connection = this;
    }

    /**
     * Unlike the game's tick, this only sends chunks and checks keep-alive.
     */
    public void tick() {
        chunkSender.sendNextChunks(player);
        keepConnectionAlive();
    }
}
