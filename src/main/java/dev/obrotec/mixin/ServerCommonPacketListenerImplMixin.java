/*
 * Replaces the 15000-millisecond constant in the keep-alive check with a longer window, but only
 * for limited connections.
 */
package dev.obrotec.mixin;

import dev.obrotec.ObroTec;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Widens the keep-alive window for limited connections to the configured number
 * of seconds, never below vanilla's.
 */
@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class ServerCommonPacketListenerImplMixin {

    @Shadow
    @Final
    protected Connection connection;

    @ModifyConstant(method = "keepConnectionAlive", constant = @Constant(longValue = 15_000L))
    private long obrotec$keepAliveWindow(long vanilla) {
        if (!ObroTec.isLimited(connection.isMemoryConnection())) return vanilla;
        // Seconds are multiplied as a long, so 30 gives 30000 ms. The max keeps vanilla's window
        // whenever the configured one is shorter.
        return Math.max(vanilla, ObroTec.config.keepAliveSeconds * 1000L);
    }
}
