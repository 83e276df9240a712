/*
 * Hooks a multi-line text field from an optional command-block UI mod so that one
 * BetterCommandAnimation per widget sees each render pass and each edit. A render pass calls begin
 * at its head. It then calls coloredLine or rawLine as each line starts, segment for every string
 * those line methods draw, nativeCursor and nativeFill for draws made directly in the render
 * method, and end on return. Input and edit methods are bracketed by beforeInput and afterInput,
 * and value assignments report through assignment. Each injector lists one or more method names
 * with require = 0, so names the loaded class lacks are skipped instead of failing.
 */
package dev.typinganimation.mixin;

import dev.typinganimation.mc.BetterCommandAnimation;
import dev.typinganimation.mc.BetterCommandStateHolder;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "bettercommandblockui.main.ui.MultiLineTextFieldWidget", remap = false)
public abstract class BetterCommandTextFieldMixin implements BetterCommandStateHolder {
    /**
     * Starts null and is filled by the first accessor call; the hooks below reach it only through
     * that accessor.
     */
    @Unique private BetterCommandAnimation typinganimation$betterCommand;

    /**
     * Creates the animation on first use and returns the same instance afterward, so render hooks
     * and input hooks on one widget share a single state object.
     */
    @Override public BetterCommandAnimation typinganimation$betterCommandAnimation() {
        if (this.typinganimation$betterCommand == null) this.typinganimation$betterCommand = new BetterCommandAnimation();
        return this.typinganimation$betterCommand;
    }

    /**
     * Runs before the render body, handing begin this widget and the graphics object ahead of
     * every other render hook of the same pass.
     */
    @Inject(method = {"extractWidgetRenderState", "renderWidget", "render", "method_48579", "method_25394"}, at = @At("HEAD"), require = 0)
    private void typinganimation$begin(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        this.typinganimation$betterCommandAnimation().begin(this, graphics);
    }

    /**
     * A RETURN injection hooks every return point, so end runs on each normal exit from the render
     * method.
     */
    @Inject(method = {"extractWidgetRenderState", "renderWidget", "render", "method_48579", "method_25394"}, at = @At("RETURN"), require = 0)
    private void typinganimation$end(CallbackInfo ci) {
        this.typinganimation$betterCommandAnimation().end(this);
    }

    /**
     * The line index is forwarded before drawColoredLine draws any text, so it precedes that
     * line's segment calls.
     */
    @Inject(method = "drawColoredLine", at = @At("HEAD"), require = 0)
    private void typinganimation$coloredLine(GuiGraphicsExtractor graphics, String text, int x, int y, int index, CallbackInfo ci) {
        this.typinganimation$betterCommandAnimation().coloredLine(index);
    }

    /**
     * Unlike coloredLine, rawLine receives no line index.
     */
    @Inject(method = "drawRawText", at = @At("HEAD"), require = 0)
    private void typinganimation$rawLine(CallbackInfo ci) {
        this.typinganimation$betterCommandAnimation().rawLine();
    }

    /**
     * index = 1 replaces the String argument of every text(Font, String, int, int, int) call
     * inside the two line methods with segment's result; the handler receives all five call
     * arguments.
     */
    @ModifyArg(
            method = {"drawColoredLine", "drawRawText"}, index = 1, require = 0,
            at = @At(value = "INVOKE", remap = true,
                    target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Ljava/lang/String;III)V")
    )
    private String typinganimation$segment(Font font, String text, int x, int y, int color) {
        return this.typinganimation$betterCommandAnimation().segment(font, text, x, y, color);
    }

    /**
     * This is the same call shape, but it is matched only in the render methods themselves, so it
     * catches text drawn outside the line methods; the handler needs only the string being
     * replaced.
     */
    @ModifyArg(
            method = {"extractWidgetRenderState", "renderWidget", "render", "method_48579", "method_25394"}, index = 1, require = 0,
            at = @At(value = "INVOKE", remap = true,
                    target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Ljava/lang/String;III)V")
    )
    private String typinganimation$nativeCursor(String text) {
        return this.typinganimation$betterCommandAnimation().nativeCursor(text);
    }

    /**
     * index = 4 is the color of fill(x0, y0, x1, y1, color); nativeFill's return value becomes the
     * color of every fill drawn in the render method.
     */
    @ModifyArg(
            method = {"extractWidgetRenderState", "renderWidget", "render", "method_48579", "method_25394"}, index = 4, require = 0,
            at = @At(value = "INVOKE", remap = true, target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;fill(IIIII)V")
    )
    private int typinganimation$nativeFill(int x0, int y0, int x1, int y1, int color) {
        return this.typinganimation$betterCommandAnimation().nativeFill(x0, y0, x1, y1, color);
    }

    /**
     * Runs at the head, before the new value is stored.
     */
    @Inject(method = {"setValue", "method_1852", "setRawText"}, at = @At("HEAD"), require = 0)
    private void typinganimation$assignment(CallbackInfo ci) {
        this.typinganimation$betterCommandAnimation().assignment();
    }

    /**
     * These methods return boolean, hence CallbackInfoReturnable; beforeInput sees the widget
     * before the event changes it.
     */
    @Inject(method = {"charTyped", "keyPressed", "method_25400", "method_25404"}, at = @At("HEAD"), require = 0)
    private void typinganimation$beforeInput(CallbackInfoReturnable<Boolean> ci) {
        this.typinganimation$betterCommandAnimation().beforeInput(this);
    }

    @Inject(method = {"charTyped", "keyPressed", "method_25400", "method_25404"}, at = @At("RETURN"), require = 0)
    private void typinganimation$afterInput(CallbackInfoReturnable<Boolean> ci) {
        // The boolean result, whether the widget handled the event, is forwarded as afterInput's
        // second argument.
        this.typinganimation$betterCommandAnimation().afterInput(this, ci.getReturnValueZ());
    }

    /**
     * The direct edit methods share beforeInput with the key and character hooks.
     */
    @Inject(method = {"insertText", "method_1867", "deleteChars", "method_1878", "deleteWords", "method_1877"}, at = @At("HEAD"), require = 0)
    private void typinganimation$beforeEdit(CallbackInfo ci) {
        this.typinganimation$betterCommandAnimation().beforeInput(this);
    }

    /**
     * These edit methods give no handled flag here, so afterInput always receives true.
     */
    @Inject(method = {"insertText", "method_1867", "deleteChars", "method_1878", "deleteWords", "method_1877"}, at = @At("RETURN"), require = 0)
    private void typinganimation$afterEdit(CallbackInfo ci) {
        this.typinganimation$betterCommandAnimation().afterInput(this, true);
    }
}
