package dev.typinganimation.mixin;

import dev.typinganimation.mc.ScholarAnimation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Scholar refills both page boxes in setTextBoxes when the spread changes. Their old ghosts, effects
 * and caret are dropped right there, even for identical text, so no frame replays them or animates
 * the new page as typing. The target is optional like the text box's: absent without Scholar.
 */
@Pseudo
@Mixin(targets = "io.github.mortuusars.scholar.client.gui.screen.edit.SpreadBookEditScreen", remap = false)
public abstract class ScholarSpreadBookScreenMixin {
    @Inject(method = "setTextBoxes", at = @At("RETURN"), require = 0)
    private void typinganimation$resetPages(CallbackInfo ci) {
        ScholarAnimation.resetPages(this);
    }
}
