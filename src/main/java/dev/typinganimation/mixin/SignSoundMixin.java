/*
 * Plays typing sounds for the sign editor. Before charTyped or keyPressed it records the current
 * line index and that line's text. On return, a handled event on the same line reports an edit of
 * that line. A handled confirmation key that moved to another line plays ENTER. Any other handled
 * key that changed the line reports nothing.
 */
package dev.typinganimation.mixin;

import dev.typinganimation.core.FieldKind;
import dev.typinganimation.core.TypingSoundAction;
import dev.typinganimation.mc.TypingSounds;

import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractSignEditScreen.class)
public abstract class SignSoundMixin {
    /**
     * The sign's text, one entry per line, indexed by the shadowed line field.
     */
    @Shadow @Final private String[] messages;
    @Shadow private int line;
    @Unique private String typinganimation$soundBefore;
    @Unique private int typinganimation$soundLine;

    @Inject(method = {"charTyped", "keyPressed"}, at = @At("HEAD"))
    private void typinganimation$beforeInput(CallbackInfoReturnable<Boolean> callback) {
        // The line index is kept so the return hooks can tell whether focus moved. Before and
        // after text must come from the same entry for the comparison to mean anything.
        this.typinganimation$soundLine = this.line;
        this.typinganimation$soundBefore = this.messages[this.line];
    }

    @Inject(method = "charTyped", at = @At("RETURN"))
    private void typinganimation$afterChar(CallbackInfoReturnable<Boolean> callback) {
        if (callback.getReturnValueZ() && this.line == this.typinganimation$soundLine) {
            TypingSounds.edited(this.typinganimation$soundBefore, this.messages[this.line], FieldKind.SIGN, false);
        }
        this.typinganimation$soundBefore = null;
    }

    @Inject(method = "keyPressed", at = @At("RETURN"))
    private void typinganimation$afterKey(KeyEvent event, CallbackInfoReturnable<Boolean> callback) {
        if (callback.getReturnValueZ()) {
            if (event.isConfirmation() && this.line != this.typinganimation$soundLine) {
                TypingSounds.action(TypingSoundAction.ENTER, FieldKind.SIGN, false);
            } else if (this.line == this.typinganimation$soundLine) {
                TypingSounds.edited(this.typinganimation$soundBefore, this.messages[this.line], FieldKind.SIGN, false);
            }
        }
        this.typinganimation$soundBefore = null;
    }
}
