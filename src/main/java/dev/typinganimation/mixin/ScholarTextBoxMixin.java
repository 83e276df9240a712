/*
 * Hooks an optional text box from another mod so a per-widget ScholarAnimation sees each
 * renderLines pass, each drawn line, the cursor draw and input. renderLines is bracketed by begin
 * and end. Every text(Font, String, int, int, int, boolean) call inside it has its string replaced
 * by what line returns. The cursor hook can cancel the widget's own cursor drawing. Both input
 * kinds share beforeInput but report afterward differently: character input passes -1 and true,
 * while key presses pass the key code and false.
 */
package dev.typinganimation.mixin;

import dev.typinganimation.mc.ScholarAnimation;
import dev.typinganimation.mc.ScholarStateHolder;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * This target is optional: the class may be absent, and every injector uses require = 0.
 */
@Pseudo
@Mixin(targets = "io.github.mortuusars.scholar.client.gui.widget.textbox.TextBox", remap = false)
public abstract class ScholarTextBoxMixin implements ScholarStateHolder {
    /**
     * Null until the first accessor call creates it.
     */
    @Unique private ScholarAnimation typinganimation$scholar;

    /**
     * Creates the animation on first use and returns the same instance afterward, so render,
     * cursor and input hooks share state.
     */
    @Override public ScholarAnimation typinganimation$scholarAnimation() {
        if (this.typinganimation$scholar == null) this.typinganimation$scholar = new ScholarAnimation();
        return this.typinganimation$scholar;
    }

    /**
     * The handler mirrors renderLines' full parameter list, including lines and color, but
     * forwards only this widget and graphics.
     */
    @Inject(method = "renderLines", at = @At("HEAD"), require = 0)
    private void typinganimation$begin(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, List<?> lines, int color, CallbackInfo ci) {
        this.typinganimation$scholarAnimation().begin(this, graphics);
    }

    @Inject(method = "renderLines", at = @At("RETURN"), require = 0)
    private void typinganimation$end(CallbackInfo ci) {
        this.typinganimation$scholarAnimation().end(this);
    }

    /**
     * index = 1 is the string argument; the shadow flag and the other call arguments go to line as
     * well.
     */
    @ModifyArg(
            method = "renderLines", index = 1, require = 0,
            at = @At(value = "INVOKE", remap = true,
                    target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)V")
    )
    private String typinganimation$line(Font font, String text, int x, int y, int color, boolean shadow) {
        return this.typinganimation$scholarAnimation().line(font, text, x, y, color, shadow);
    }

    @Inject(
            method = "renderCursor",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void typinganimation$cursor(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            @Coerce Object editor,
            @Coerce Object cursor,
            int color,
            CallbackInfo ci
    ) {
        // When caret returns true the widget's own cursor draw is cancelled; when it returns false
        // the original cursor is drawn as usual.
        if (this.typinganimation$scholarAnimation().caret(this, color)) ci.cancel();
    }

    @Inject(method = {"charTyped", "keyPressed"}, at = @At("HEAD"), require = 0)
    private void typinganimation$beforeInput(CallbackInfoReturnable<Boolean> ci) {
        this.typinganimation$scholarAnimation().beforeInput(this);
    }

    @Inject(method = "charTyped", at = @At("RETURN"), require = 0)
    private void typinganimation$afterCharacter(CharacterEvent event, CallbackInfoReturnable<Boolean> ci) {
        // -1 takes the place of the key code the key hook passes, and true marks this as character
        // input.
        this.typinganimation$scholarAnimation().afterInput(this, ci.getReturnValueZ(), -1, true);
    }

    @Inject(method = "keyPressed", at = @At("RETURN"), require = 0)
    private void typinganimation$afterKey(KeyEvent event, CallbackInfoReturnable<Boolean> ci) {
        // The key code is forwarded with false so afterInput can tell key presses from typed
        // characters.
        this.typinganimation$scholarAnimation().afterInput(this, ci.getReturnValueZ(), event.key(), false);
    }
}
