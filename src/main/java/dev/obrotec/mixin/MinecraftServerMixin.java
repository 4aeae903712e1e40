/*
 * Calls ObroTec.onTickStart as tickServer begins and ObroTec.onTickEnd as it finishes, so the
 * whole tick body falls between the two calls.
 */
package dev.obrotec.mixin;

import dev.obrotec.ObroTec;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Times each server tick for the lag guard.
 */
@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {

    @Inject(method = "tickServer", at = @At("HEAD"))
    private void obrotec$tickStart(BooleanSupplier haveTime, CallbackInfo ci) {
        ObroTec.onTickStart();
    }

    /**
     * TAIL targets the method's last return, so an early return from tickServer would skip the end
     * call.
     */
    @Inject(method = "tickServer", at = @At("TAIL"))
    private void obrotec$tickEnd(BooleanSupplier haveTime, CallbackInfo ci) {
        ObroTec.onTickEnd();
    }
}
