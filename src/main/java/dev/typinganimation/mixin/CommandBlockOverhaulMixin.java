/*
 * Animates typing in another mod's multi-line edit box, which is matched by class name and may be
 * absent at runtime. Each edit box lazily gets one animation object, and every hook below goes
 * through it. Rendering is bracketed by begin and end. Single lines may be drawn by the animation
 * instead of the box. The caret fills and one appended string are hidden while the animation owns
 * the caret. Key presses and text edits are bracketed by beforeInput and afterInput, and setValue
 * is reported as an assignment.
 */
package dev.typinganimation.mixin;

import dev.typinganimation.mc.CommandBlockOverhaulAnimation;
import dev.typinganimation.mc.CommandBlockOverhaulStateHolder;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "me.cyanhana.commandblockuioverhaul.ui.ModMultiLineEditBox", remap = false)
public abstract class CommandBlockOverhaulMixin implements CommandBlockOverhaulStateHolder {
    /**
     * Stays null until the first hook asks for it, then holds the one animation for this edit box.
     */
    @Unique private CommandBlockOverhaulAnimation typinganimation$commandBlock;

    @Override
    public CommandBlockOverhaulAnimation typinganimation$commandBlockAnimation() {
        // Creating the animation on first use gives every hook the same instance, whichever runs
        // first.
        if (typinganimation$commandBlock == null) typinganimation$commandBlock = new CommandBlockOverhaulAnimation();
        return typinganimation$commandBlock;
    }

    /**
     * The readable and mapped method names are both listed so either one matches. With require =
     * 0, the hook is skipped silently if neither name is present.
     */
    @Inject(method = {"renderWidget", "m_87963_"}, at = @At("HEAD"), require = 0)
    private void typinganimation$begin(final GuiGraphics g, final int mouseX, final int mouseY,
                                       final float partialTick, final CallbackInfo ci) {
        typinganimation$commandBlockAnimation().begin(this, g);
    }

    @Inject(method = {"renderWidget", "m_87963_"}, at = @At("RETURN"), require = 0)
    private void typinganimation$end(final CallbackInfo ci) {
        // Fires at each return of renderWidget, closing the frame that begin opened.
        typinganimation$commandBlockAnimation().end(this);
    }

    @Inject(method = "renderColoredLine", at = @At("HEAD"), cancellable = true, require = 0)
    private void typinganimation$line(final GuiGraphics g, final String text, final int x, final int y,
                                      final int color, final int length, final CallbackInfo ci) {
        // A true result means the animation has already drawn this line. Cancelling stops the box
        // from drawing the same text again.
        if (typinganimation$commandBlockAnimation().line(g, text, x, y, color, length)) ci.cancel();
    }

    @Redirect(
            method = {"renderWidget", "m_87963_"},
            at = @At(value = "INVOKE", remap = true,
                    target = "Lnet/minecraft/client/gui/GuiGraphics;fill(Lnet/minecraft/client/renderer/RenderType;IIIII)V"),
            require = 0)
    private void typinganimation$bar(final GuiGraphics g, final RenderType type, final int left, final int top,
                                     final int right, final int bottom, final int color) {
        // No ordinal is given, so every fill of this form in renderWidget is skipped while the
        // animation owns the caret, not only the caret bar.
        if (!typinganimation$commandBlockAnimation().ownsCaret())
            g.fill(type, left, top, right, bottom, color);
    }

    @Redirect(
            method = {"renderWidget", "m_87963_"},
            at = @At(value = "INVOKE", remap = true, ordinal = 1,
                    target = "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Ljava/lang/String;III)I"),
            require = 0)
    private int typinganimation$append(final GuiGraphics g, final Font font, final String text, final int x,
                                       final int y, final int color) {
        // Ordinal 1 picks the second matching drawString call in renderWidget. When that draw is
        // suppressed, the method still returns the end x. For example, x = 10 and a width of 6
        // give 16, so the caller's positions do not shift.
        return typinganimation$commandBlockAnimation().ownsCaret()
                ? x + font.width(text) : g.drawString(font, text, x, y, color);
    }

    @Inject(method = {"setValue", "m_94144_"}, at = @At("HEAD"), require = 0)
    private void typinganimation$assignment(final CallbackInfo ci) {
        // Runs before the new value is stored.
        typinganimation$commandBlockAnimation().assignment();
    }

    @Inject(method = {"keyPressed", "m_7933_"}, at = @At("HEAD"), require = 0)
    private void typinganimation$keyBegin(final CallbackInfoReturnable<Boolean> ci) {
        typinganimation$commandBlockAnimation().beforeInput(this);
    }

    @Inject(method = {"keyPressed", "m_7933_"}, at = @At("RETURN"), require = 0)
    private void typinganimation$keyEnd(final CallbackInfoReturnable<Boolean> ci) {
        typinganimation$commandBlockAnimation().afterInput(this);
    }

    @Inject(method = {"insertText", "m_94164_", "deleteTo", "deleteChars", "m_94180_",
            "deleteWords", "m_94176_", "undo", "redo"}, at = @At("HEAD"), require = 0)
    private void typinganimation$editBegin(final CallbackInfo ci) {
        // The same begin and end pair as for keys wraps each editing method. Names that don't
        // exist in the target are skipped silently because of require = 0.
        typinganimation$commandBlockAnimation().beforeInput(this);
    }

    @Inject(method = {"insertText", "m_94164_", "deleteTo", "deleteChars", "m_94180_",
            "deleteWords", "m_94176_", "undo", "redo"}, at = @At("RETURN"), require = 0)
    private void typinganimation$editEnd(final CallbackInfo ci) {
        typinganimation$commandBlockAnimation().afterInput(this);
    }
}
