package dev.typinganimation.mixin;

import dev.typinganimation.mc.ClientInit;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
    /** After the game's own tick (screen included), so the mod's work sees this tick's state. */
    @Inject(method = "tick", at = @At("TAIL"))
    private void typinganimation$tick(CallbackInfo ci) {
        ClientInit.tick();
    }
}
