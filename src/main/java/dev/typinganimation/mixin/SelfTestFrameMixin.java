package dev.typinganimation.mixin;

import dev.typinganimation.mc.SelfTestRunner;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Counts rendered frames: the self-test's steps each wait for a frame after the step before. */
@Mixin(GameRenderer.class)
public abstract class SelfTestFrameMixin {
    @Inject(method = "render", at = @At("TAIL"))
    private void typinganimation$frameRendered(CallbackInfo ci) {
        SelfTestRunner.frameRendered();
    }
}
