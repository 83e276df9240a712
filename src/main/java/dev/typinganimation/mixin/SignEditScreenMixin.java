package dev.typinganimation.mixin;

import dev.typinganimation.core.ConfigManager;
import dev.typinganimation.mc.AnimationClock;
import dev.typinganimation.mc.SignAnimation;
import dev.typinganimation.mc.SignStateHolder;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.font.TextFieldHelper;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.SignBlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drives SignAnimation from the sign text drawing of both sign editors: begin, each line, the
 * caret in place of the game's, then end.
 */
@Mixin(AbstractSignEditScreen.class)
public abstract class SignEditScreenMixin extends Screen implements SignStateHolder {
    @Shadow @Final private SignBlockEntity sign;
    @Shadow @Final private String[] messages;
    @Shadow private int frame;
    @Shadow private int line;
    @Shadow private TextFieldHelper signField;
    @Unique private SignAnimation typinganimation$sign;
    /** Whether begin accepted this frame; the caret blink stays the game's otherwise. */
    @Unique private boolean typinganimation$signActive;

    protected SignEditScreenMixin(Component title) {
        super(title);
    }

    /** Created on first use, one per screen, so reopening a sign starts with no effects. */
    @Override public SignAnimation typinganimation$signAnimation() {
        if (this.typinganimation$sign == null) this.typinganimation$sign = new SignAnimation();
        return this.typinganimation$sign;
    }

    @Override public String typinganimation$signMessage(int line) {
        return this.messages[line];
    }

    @Override public int typinganimation$signLine() {
        return this.line;
    }

    @Inject(method = "extractSignText", at = @At("HEAD"))
    private void typinganimation$begin(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        SignAnimation animation = this.typinganimation$signAnimation();
        // begin counts a frame only when it takes part, so the counter tells whether it did.
        long frames = animation.frames;
        animation.begin(this, graphics, this.font, this.messages, this.sign.getTextLineHeight(), this.line,
                this.signField.getCursorPos(), this.signField.getSelectionPos() != this.signField.getCursorPos());
        this.typinganimation$signActive = animation.frames != frames;
    }

    /** The game's blink flag, replaced by the configured blink while the animation runs. */
    @ModifyVariable(method = "extractSignText", at = @At("STORE"), ordinal = 0)
    private boolean typinganimation$blink(boolean vanillaVisible) {
        if (!this.typinganimation$signActive) return vanillaVisible;
        SignAnimation animation = this.typinganimation$signAnimation();
        long now = AnimationClock.nowMs();
        animation.observeCursor(this.line, this.messages[this.line], now);
        // The game's blink runs on ticks of 50 ms.
        return animation.cursorBlink.visible(vanillaVisible, this.frame * 50L, now, ConfigManager.get(), true);
    }

    /** Ordinal 0 is each line's text; ordinal 1 is the "_" caret. */
    @ModifyArg(
            method = "extractSignText", index = 1,
            at = @At(value = "INVOKE", ordinal = 0,
                    target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)V")
    )
    private String typinganimation$line(Font font, String text, int x, int y, int color, boolean shadow) {
        return this.typinganimation$signAnimation().line(font, text, x, y, color, shadow);
    }

    @Redirect(
            method = "extractSignText",
            at = @At(value = "INVOKE", ordinal = 1,
                    target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)V")
    )
    private void typinganimation$endCaret(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int color,
            boolean shadow) {
        if (!this.typinganimation$signAnimation().drawCaret(graphics, font, x, y, color, this.sign.getTextLineHeight(), false)) {
            graphics.text(font, text, x, y, color, shadow);
        }
    }

    /** The insert-mode bar, drawn from one above the line's top. */
    @Redirect(
            method = "extractSignText",
            at = @At(value = "INVOKE", ordinal = 0, target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;fill(IIIII)V")
    )
    private void typinganimation$insertCaret(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int color) {
        if (!this.typinganimation$signAnimation().drawCaret(graphics, this.font, x0, y0 + 1, color, this.sign.getTextLineHeight(), true)) {
            graphics.fill(x0, y0, x1, y1, color);
        }
    }

    @Inject(method = "extractSignText", at = @At("RETURN"))
    private void typinganimation$end(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        this.typinganimation$signAnimation().end(graphics, this.font);
    }
}
