// Stand-in for Minecraft's ChunkMap (not the real game): decides which chunks each player should get.
package net.minecraft.server.level;

import java.util.List;

public class ChunkMap {
    private final int serverViewDistance;

    public ChunkMap(int serverViewDistance) {
        this.serverViewDistance = serverViewDistance;
    }

    private int getPlayerViewDistance(ServerPlayer player) {
        return Math.max(2, Math.min(player.requestedViewDistance(), serverViewDistance));
    }

    /** Marks the chunks inside each player's view that the player lacks as pending for its sender. */
    public void tick(List<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            int view = player.viewDistance = getPlayerViewDistance(player);
            for (int x = -view; x <= view; x++) {
                for (int z = -view; z <= view; z++) {
                    long pos = (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32;
                    if (!player.chunks.contains(pos)) player.connection.chunkSender.markChunkPendingToSend(pos);
                }
            }
        }
    }
}
