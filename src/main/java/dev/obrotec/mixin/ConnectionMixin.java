package dev.obrotec.mixin;

import dev.obrotec.ObroTec;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.flush.FlushConsolidationHandler;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Consolidates flushes on remote server-side connections, so the relay tunnel
 * carries fewer, fuller TCP packets instead of a stream of small ones.
 */
@Mixin(Connection.class)
public abstract class ConnectionMixin {

    @Shadow
    @Final
    private PacketFlow receiving;

    @Shadow
    public abstract boolean isMemoryConnection();

    @Inject(method = "channelActive", at = @At("TAIL"))
    private void obrotec$batchFlushes(ChannelHandlerContext ctx, CallbackInfo ci) {
        if (!ObroTec.config.flushConsolidation) return;
        // SERVERBOUND receiving means this end is the server. Memory connections are never
        // batched, regardless of applyToHost.
        if (receiving != PacketFlow.SERVERBOUND || isMemoryConnection()) return;
        // This skips adding the handler again if channelActive runs a second time on the same
        // pipeline.
        if (ctx.pipeline().get("obrotec_flush") != null) return;

        // Up to 256 flushes are merged, also while no read is in progress.
        ctx.pipeline().addFirst("obrotec_flush", new FlushConsolidationHandler(FlushConsolidationHandler.DEFAULT_EXPLICIT_FLUSH_AFTER_FLUSHES, true));
    }
}
