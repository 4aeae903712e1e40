/*
 * Hooks the return of vanilla's per-player view distance lookup and passes the value through
 * ObroTec.limitViewDistance, which applies the cap and the join ramp.
 */
package dev.obrotec.mixin;

import dev.obrotec.ObroTec;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Throttles the view distance each player is served by adjusting the value
 * {@code getPlayerViewDistance} returns.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapMixin {

    @Inject(method = "getPlayerViewDistance", at = @At("RETURN"), cancellable = true)
    private void obrotec$limitViewDistance(ServerPlayer player, CallbackInfoReturnable<Integer> cir) {
        int vanilla = cir.getReturnValueI();
        int limited = ObroTec.limitViewDistance(player, vanilla);
        // The return value is replaced only when it changes, so unlimited players keep vanilla's
        // result untouched.
        if (limited != vanilla) {
            cir.setReturnValue(limited);
        }
    }
}
