/*
 * Tells ObroTec that a player is leaving by calling forget at the start of PlayerList.remove.
 */
package dev.obrotec.mixin;

import dev.obrotec.ObroTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops a leaving player's ramp state, so a rejoin starts small again.
 */
@Mixin(PlayerList.class)
public abstract class PlayerListMixin {

    /**
     * HEAD runs before the player is taken out of the list, so the player is still listed when
     * forget runs.
     */
    @Inject(method = "remove", at = @At("HEAD"))
    private void obrotec$forget(ServerPlayer player, CallbackInfo ci) {
        ObroTec.forget(player);
    }
}
