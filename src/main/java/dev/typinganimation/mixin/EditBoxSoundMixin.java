/*
 * Reports edits of a vanilla single-line edit box to TypingSounds. It snapshots the shadowed value
 * field at the head of charTyped or keyPressed and passes that snapshot with the new value on
 * return, only when the event was handled.
 */
package dev.typinganimation.mixin;

import dev.typinganimation.mc.TypingSounds;

import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EditBox.class)
public abstract class EditBoxSoundMixin {
    @Shadow private String value;
    @Unique private String typinganimation$soundBefore;

    @Inject(method = {"charTyped", "keyPressed"}, at = @At("HEAD"))
    private void typinganimation$beforeInput(CallbackInfoReturnable<Boolean> callback) {
        // Strings are immutable, so this reference keeps the old text even after value is
        // reassigned.
        this.typinganimation$soundBefore = this.value;
    }

    @Inject(method = {"charTyped", "keyPressed"}, at = @At("RETURN"))
    private void typinganimation$afterInput(CallbackInfoReturnable<Boolean> callback) {
        // Unhandled events report nothing; handled events report even if the text is unchanged.
        if (callback.getReturnValueZ()) {
            TypingSounds.widgetEdited(this, this.typinganimation$soundBefore, this.value);
        }
        this.typinganimation$soundBefore = null;
    }
}
