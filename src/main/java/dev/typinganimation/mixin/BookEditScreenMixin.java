/*
 * After the book editor runs updatePageContent, hands the current page edit box to
 * BookPageHooks.pageChanged.
 */
package dev.typinganimation.mixin;

import dev.typinganimation.mc.BookPageHooks;

import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.inventory.BookEditScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BookEditScreen.class)
public abstract class BookEditScreenMixin {
    @Shadow private MultiLineEditBox page;

    /**
     * TAIL injects before the final return, so the hook sees the page field as the method leaves
     * it.
     */
    @Inject(method = "updatePageContent", at = @At("TAIL"))
    private void typinganimation$pageChanged(CallbackInfo ci) {
        BookPageHooks.pageChanged(this.page);
    }
}
