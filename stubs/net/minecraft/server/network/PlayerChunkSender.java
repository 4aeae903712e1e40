// Stand-in for Minecraft's PlayerChunkSender (not the real game): sends a player's pending chunks in batches.
package net.minecraft.server.network;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.server.level.ServerPlayer;

public class PlayerChunkSender {
    private final boolean memoryConnection;
    private final LongSet pendingChunks = new LongOpenHashSet();
    private float desiredChunksPerTick = 9f;
    private int maxUnacknowledgedBatches = 1;
    private float batchQuota;
    private int unacknowledgedBatches;

    public PlayerChunkSender(boolean memoryConnection) {
        this.memoryConnection = memoryConnection;
    }

    public void markChunkPendingToSend(long pos) {
        pendingChunks.add(pos);
    }

    /** Sends this tick's share of pending chunks as one batch, unless too many batches are unconfirmed. */
    public void sendNextChunks(ServerPlayer player) {
        if (unacknowledgedBatches >= maxUnacknowledgedBatches || pendingChunks.isEmpty()) return;
        batchQuota = Math.min(batchQuota + desiredChunksPerTick, Math.max(1f, desiredChunksPerTick));
        // memoryConnection is ignored; the game sends a memory connection all pending chunks,
        // others the nearest ones first.
        int count = Math.min((int) batchQuota, pendingChunks.size());
        if (count == 0) return;
        LongIterator chunks = pendingChunks.iterator();
        for (int i = 0; i < count; i++) {
            player.chunks.add(chunks.nextLong());
            chunks.remove();
        }
        batchQuota -= count;
        unacknowledgedBatches++;
    }

    /** The client confirmed a batch and asks for {@code desiredBatchSize} chunks per tick. */
    public void onChunkBatchReceivedByClient(float desiredBatchSize) {
        unacknowledgedBatches--;
        desiredChunksPerTick = Math.min(desiredBatchSize, 64f);
        maxUnacknowledgedBatches = 10;
    }

    public int unacknowledgedBatches() {
        return unacknowledgedBatches;
    }

    @Override
    public String toString() {
        return "pending " + pendingChunks.size() + ", batches in flight " + unacknowledgedBatches;
    }
}
