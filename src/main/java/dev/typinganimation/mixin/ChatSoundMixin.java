/*
 * Plays typing sounds for the chat input by comparing its text before and after each keyPressed.
 * The head hook snapshots the text and the TypingSounds input serial, and it clears the submitted
 * flag. A hook at the handleChatInput call marks the submission and plays ENTER for text that is
 * not blank. The return hook reports an edit only when nothing was submitted, the key was handled
 * and is one of the listed kinds, and the serial is unchanged. The three unique fields are valid
 * only between the head and return of one keyPressed call.
 */
package dev.typinganimation.mixin;

import dev.typinganimation.core.FieldKind;
import dev.typinganimation.core.TypingSoundAction;
import dev.typinganimation.mc.TypingSounds;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChatScreen.class)
public abstract class ChatSoundMixin {
    @Shadow protected EditBox input;
    @Unique private String typinganimation$soundBefore;
    @Unique private long typinganimation$inputSerial;
    @Unique private boolean typinganimation$submitted;

    @Inject(method = "keyPressed", at = @At("HEAD"))
    private void typinganimation$beforeKey(CallbackInfoReturnable<Boolean> callback) {
        // The snapshot is null when there is no input box; the return hook then skips because
        // input is also null.
        this.typinganimation$soundBefore = this.input == null ? null : this.input.getValue();
        // If the serial differs at return, the return hook skips its edit report.
        this.typinganimation$inputSerial = TypingSounds.inputSerial();
        this.typinganimation$submitted = false;
    }

    /**
     * Injects just before handleChatInput is called, while input still holds the text about to be
     * sent. Blank or whitespace-only text plays no ENTER.
     */
    @Inject(
            method = "keyPressed",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/screens/ChatScreen;handleChatInput(Ljava/lang/String;Z)V"
            )
    )
    private void typinganimation$submit(CallbackInfoReturnable<Boolean> callback) {
        // Set even when no sound plays, so a submitting key never also reports an edit at return.
        this.typinganimation$submitted = true;
        if (this.input != null && !this.input.getValue().trim().isEmpty()) {
            TypingSounds.action(TypingSoundAction.ENTER, FieldKind.CHAT, false);
        }
    }

    @Inject(method = "keyPressed", at = @At("RETURN"))
    private void typinganimation$afterKey(KeyEvent event, CallbackInfoReturnable<Boolean> callback) {
        // Reports only handled keys of the listed kinds (up and down recall sent lines), and only
        // while the serial still matches the one taken in beforeKey.
        if (!this.typinganimation$submitted && callback.getReturnValueZ()
                && (event.isCycleFocus() || event.isConfirmation() || event.key() == 42 || event.key() == 76
                        || event.key() == 82 || event.key() == 81)
                && this.input != null && TypingSounds.inputSerial() == this.typinganimation$inputSerial) {
            TypingSounds.edited(this.typinganimation$soundBefore, this.input.getValue(), FieldKind.CHAT, false);
        }
        // Cleared so the snapshot does not outlive the call.
        this.typinganimation$soundBefore = null;
    }
}
