/*
 * Implements ChunkSenderStats on vanilla's per-player chunk sender by reading its pending set. It
 * also lowers the sender's rate and batch-window fields after construction and again after every
 * batch confirmation returns, so any value the handler leaves is capped again.
 */
package dev.obrotec.mixin;

import dev.obrotec.ChunkSenderStats;
import dev.obrotec.ObroTec;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.PlayerChunkSender;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Caps vanilla's per-player chunk send rate and unacknowledged-batch window, both
 * at creation and each time the client confirms a batch. Also skips chunk sending
 * on ticks the lag guard defers, and exposes the pending chunk count.
 */
@Mixin(PlayerChunkSender.class)
public abstract class PlayerChunkSenderMixin implements ChunkSenderStats {

    @Shadow
    @Final
    private boolean memoryConnection;

    @Shadow
    @Final
    private LongSet pendingChunks;

    @Shadow
    private float desiredChunksPerTick;

    @Shadow
    private int maxUnacknowledgedBatches;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void obrotec$limitStartRate(boolean memoryConnection, CallbackInfo ci) {
        obrotec$applyLimits();
    }

    @Inject(method = "sendNextChunks", at = @At("HEAD"), cancellable = true)
    private void obrotec$lagGuard(ServerPlayer player, CallbackInfo ci) {
        // Memory connections are deferred only when applyToHost is set. Cancelling at the head
        // skips this tick's send entirely, and queued chunks stay pending for later ticks.
        if (ObroTec.deferChunksThisTick() && ObroTec.isLimited(memoryConnection)) {
            ci.cancel();
        }
    }

    @Inject(method = "onChunkBatchReceivedByClient", at = @At("TAIL"))
    private void obrotec$limitRate(float desiredBatchSize, CallbackInfo ci) {
        obrotec$applyLimits();
    }

    private void obrotec$applyLimits() {
        if (!ObroTec.isLimited(memoryConnection)) return;
        // Taking the minimum keeps any lower value already in place. For example, vanilla's 64
        // with a config of 12 gives 12.
        desiredChunksPerTick = Math.min(desiredChunksPerTick, ObroTec.config.maxChunksPerTick);
        maxUnacknowledgedBatches = Math.min(maxUnacknowledgedBatches, ObroTec.config.maxBatchesInFlight);
    }

    @Override
    public int obrotec$pendingCount() {
        // This count feeds the join ramp's caught-up test against joinPendingThreshold.
        return pendingChunks.size();
    }
}
