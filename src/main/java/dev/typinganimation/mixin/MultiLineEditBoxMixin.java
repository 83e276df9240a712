package dev.typinganimation.mixin;

import dev.typinganimation.core.FieldKind;
import dev.typinganimation.mc.TypingRenderer;
import dev.typinganimation.mc.TypingStateHolder;
import dev.typinganimation.mc.WidgetAnimation;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Animates a multi-line box (a book page) line by line, with a gliding caret. Everything happens
 * inside extractContents, under the box's scroll translation and scissor, so positions are the
 * content's own and scrolling moves nothing.
 */
@Mixin(MultiLineEditBox.class)
public abstract class MultiLineEditBoxMixin extends AbstractWidget implements TypingStateHolder {
    @Shadow @Final private static int PADDING;
    @Shadow @Final private Font font;
    @Shadow @Final private MultilineTextField textField;
    @Shadow private boolean textShadow;
    @Shadow private int cursorColor;
    @Shadow private long focusedTime;

    @Unique private WidgetAnimation typinganimation$animation;
    /** True while the box handles a key; see typinganimation$assigned. */
    @Unique private boolean typinganimation$inInput;
    /** Display line the next line draw shows; lines are drawn in order. */
    @Unique private int typinganimation$line;

    private MultiLineEditBoxMixin(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    @Override
    public WidgetAnimation typinganimation$animation() {
        if (typinganimation$animation == null) {
            typinganimation$animation = new WidgetAnimation(FieldKind.MULTILINE);
        }
        return typinganimation$animation;
    }

    @Override
    public FieldKind typinganimation$getFieldKind() {
        return FieldKind.MULTILINE;
    }

    @Inject(method = {"charTyped", "keyPressed"}, at = @At("HEAD"))
    private void typinganimation$beforeInput(CallbackInfoReturnable<Boolean> callback) {
        typinganimation$inInput = true;
    }

    @Inject(method = {"charTyped", "keyPressed"}, at = @At("RETURN"))
    private void typinganimation$afterInput(CallbackInfoReturnable<Boolean> callback) {
        typinganimation$inInput = false;
    }

    /**
     * A change made by the user's own key animates; a value set outside input (a page turn)
     * forgets the old text, so it is adopted silently.
     */
    @Inject(method = {"setValue(Ljava/lang/String;)V", "setValue(Ljava/lang/String;Z)V"}, at = @At("HEAD"))
    private void typinganimation$assigned(CallbackInfo ci) {
        if (!typinganimation$inInput) {
            typinganimation$animation().resetAll();
        }
    }

    @Inject(method = "extractContents", at = @At("HEAD"))
    private void typinganimation$begin(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick,
            CallbackInfo ci) {
        typinganimation$line = 0;
        TypingRenderer.beginMultiline(typinganimation$animation(), this, graphics, getX(), getY(), 0,
                textField.value(), isFocused());
    }

    /** Each display line, from its start in the value; "" when the renderer drew it. */
    @ModifyArg(method = "extractContents", index = 1, at = @At(value = "INVOKE", ordinal = 0,
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)V"))
    private String typinganimation$line(Font font, String text, int x, int y, int color, boolean shadow) {
        int line = typinganimation$line++;
        if (line >= textField.getLineCount()) {
            return text;
        }
        return TypingRenderer.multilineSegment(typinganimation$animation(), this,
                textField.getLineView(line).beginIndex(), font, text, x, y, color, shadow);
    }

    /** The game's caret bar inside the text. */
    @Redirect(method = "extractContents", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;fill(IIIII)V"))
    private void typinganimation$caretBar(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int color) {
        if (!typinganimation$ownsCaret()) {
            graphics.fill(x0, y0, x1, y1, color);
        }
    }

    /** The game's "_" caret at the end of the text, the String draw after the lines. */
    @Redirect(method = "extractContents", at = @At(value = "INVOKE", ordinal = 1,
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)V"))
    private void typinganimation$caretText(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int color,
            boolean shadow) {
        if (!typinganimation$ownsCaret()) {
            graphics.text(font, text, x, y, color, shadow);
        }
    }

    /** Draws the caret, gliding, then the ghosts. */
    @Inject(method = "extractContents", at = @At("RETURN"))
    private void typinganimation$end(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick,
            CallbackInfo ci) {
        WidgetAnimation animation = typinganimation$animation();
        if (typinganimation$ownsCaret()) {
            try {
                typinganimation$caret(animation);
            } catch (RuntimeException failure) {
                TypingRenderer.fail(animation, this, failure);
            }
        }
        TypingRenderer.end(animation, this, font, textShadow);
    }

    /** The game's caret geometry: after the cursor line's text before it; a bar inside the text, else "_". */
    @Unique
    private void typinganimation$caret(WidgetAnimation animation) {
        String value = textField.value();
        int cursor = textField.cursor();
        int line = textField.getLineAtCursor();
        int x = getX() + PADDING + font.width(value.substring(textField.getLineView(line).beginIndex(), cursor));
        int y = getY() + PADDING + line * font.lineHeight;
        boolean insert = cursor < value.length();
        int cell = insert ? font.width(value.substring(cursor, value.offsetByCodePoints(cursor, 1))) : font.width("_");
        TypingRenderer.caret(animation, this, font, x, y, cell, cursorColor, insert, textShadow,
                !textField.hasSelection(), Util.getMillis() - focusedTime);
    }

    @Unique
    private boolean typinganimation$ownsCaret() {
        return typinganimation$animation().frameActive && isFocused();
    }
}
