// Stand-in for Minecraft's ServerPlayer (not the real game): a player standing at chunk 0, 0.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.UUID;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer {
    public ServerGamePacketListenerImpl connection;
    /** Chunks the client has received. */
    public final LongSet chunks = new LongOpenHashSet();
    /** The view distance the chunk map served on the last tick. */
    public int viewDistance;
    private final UUID uuid;
    private final int requestedViewDistance;

    public ServerPlayer(UUID uuid, int requestedViewDistance) {
        this.uuid = uuid;
        this.requestedViewDistance = requestedViewDistance;
    }

    public UUID getUUID() {
        return uuid;
    }

    public int requestedViewDistance() {
        return requestedViewDistance;
    }
}
