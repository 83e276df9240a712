/*
 * Reports edits of a vanilla multi-line edit box to TypingSounds. It reads the text through
 * textField.value() at the head of charTyped or keyPressed and again on return, and it passes both
 * to widgetEdited only when the event was handled.
 */
package dev.typinganimation.mixin;

import dev.typinganimation.mc.TypingSounds;

import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiLineEditBox.class)
public abstract class MultiLineSoundMixin {
    @Shadow @Final private MultilineTextField textField;
    @Unique private String typinganimation$soundBefore;

    @Inject(method = {"charTyped", "keyPressed"}, at = @At("HEAD"))
    private void typinganimation$beforeInput(CallbackInfoReturnable<Boolean> callback) {
        // Taken before the event is processed, giving the before side of the comparison.
        this.typinganimation$soundBefore = this.textField.value();
    }

    @Inject(method = {"charTyped", "keyPressed"}, at = @At("RETURN"))
    private void typinganimation$afterInput(CallbackInfoReturnable<Boolean> callback) {
        // Only handled events are reported, so keys the box ignores produce no call.
        if (callback.getReturnValueZ()) {
            TypingSounds.widgetEdited(this, this.typinganimation$soundBefore, this.textField.value());
        }
        // Cleared after each call so no stale text is carried into the next event.
        this.typinganimation$soundBefore = null;
    }
}
