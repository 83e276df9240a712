package dev.typinganimation.mixin;

import dev.typinganimation.core.FieldKind;
import dev.typinganimation.mc.BetterCommandStateHolder;
import dev.typinganimation.mc.ModernUiEditorAnimation;
import dev.typinganimation.mc.TypingRenderer;
import dev.typinganimation.mc.TypingStateHolder;
import dev.typinganimation.mc.WidgetAnimation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;
import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Animates an edit box's text and caret: the two text draws go through TypingRenderer, the
 * game's caret is replaced by a gliding one while the renderer takes part in the frame. Applied
 * after Modern UI's EditBox mixin, whose merged renderer ModernUiMixinPlugin then rewires to the
 * bridges at the end of this class.
 */
@Mixin(value = EditBox.class, priority = 1100)
public abstract class EditBoxMixin extends AbstractWidget implements TypingStateHolder {
    @Shadow @Final private Font font;
    @Shadow private String value;
    @Shadow private int maxLength;
    @Shadow private boolean isEditable;
    @Shadow private int displayPos;
    @Shadow private int cursorPos;
    @Shadow private int highlightPos;
    @Shadow private int textColor;
    @Shadow private int textColorUneditable;
    @Shadow private long focusedTime;
    @Shadow private boolean textShadow;
    @Shadow private int textX;
    @Shadow private int textY;

    @Unique private WidgetAnimation typinganimation$animation;
    @Unique private ModernUiEditorAnimation typinganimation$modernUi;
    /** True while the box handles a key; see typinganimation$assigned. */
    @Unique private boolean typinganimation$inInput;
    /** Text and value index of the last formatter call, which the next text draw shows. */
    @Unique private String typinganimation$segmentText;
    @Unique private int typinganimation$segmentStart;

    private EditBoxMixin(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    @Shadow public abstract int getInnerWidth();

    @Shadow private FormattedCharSequence applyFormat(String text, int offset) {
        throw new AssertionError();
    }

    @Override
    public WidgetAnimation typinganimation$animation() {
        if (typinganimation$animation == null) {
            typinganimation$animation = new WidgetAnimation(typinganimation$getFieldKind());
        }
        return typinganimation$animation;
    }

    /**
     * CHAT for the input of the open chat screen, found by its place among the screen's children,
     * so the chat screen needs no hook of its own; Better Command Block UI's command editor, an
     * edit box subclass, is a multi-line field.
     */
    @Override
    public FieldKind typinganimation$getFieldKind() {
        if ((Object) this instanceof BetterCommandStateHolder) {
            return FieldKind.MULTILINE;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = minecraft == null ? null : minecraft.gui.screen();
        return screen instanceof ChatScreen && screen.children().contains(this) ? FieldKind.CHAT : FieldKind.OTHER;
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
     * A change made by the user's own key animates; a value set outside input (chat history, a
     * screen filling the box) forgets the old text, so it is adopted silently.
     */
    @Inject(method = "setValue", at = @At("HEAD"))
    private void typinganimation$assigned(CallbackInfo ci) {
        if (!typinganimation$inInput) {
            typinganimation$animation().resetAll();
        }
    }

    /**
     * Glyph positions are kept relative to the box, and a scroll of the text jumps as the game's does;
     * effects and ghosts stay inside the box.
     */
    @Inject(method = "extractWidgetRenderState", at = @At("HEAD"))
    private void typinganimation$begin(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick,
            CallbackInfo ci) {
        if (typinganimation$modernUiHooked()) {
            return;
        }
        WidgetAnimation animation = typinganimation$animation();
        animation.kind = typinganimation$getFieldKind();
        TypingRenderer.beginMultiline(animation, this, graphics, getX(), getY(), displayPos, value, isFocused());
        animation.setClip(getX(), getY(), getX() + getWidth(), getY() + getHeight());
    }

    @Redirect(method = "extractWidgetRenderState", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/components/EditBox;applyFormat(Ljava/lang/String;I)Lnet/minecraft/util/FormattedCharSequence;"))
    private FormattedCharSequence typinganimation$segmentFormat(EditBox box, String text, int offset) {
        typinganimation$segmentText = text;
        typinganimation$segmentStart = offset;
        return applyFormat(text, offset);
    }

    /** The text before and the text after the cursor, each right after its formatter call. */
    @Redirect(method = "extractWidgetRenderState", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Lnet/minecraft/util/FormattedCharSequence;IIIZ)V"))
    private void typinganimation$text(GuiGraphicsExtractor graphics, Font font, FormattedCharSequence text, int x, int y,
            int color, boolean shadow) {
        if (!TypingRenderer.formattedMultilineSegment(typinganimation$animation(), this, font, text,
                typinganimation$segmentText, typinganimation$segmentStart, x, y, color, shadow)) {
            graphics.text(font, text, x, y, color, shadow);
        }
    }

    /** The game's insert-mode caret bar, its third fill after border and background. */
    @Redirect(method = "extractWidgetRenderState", at = @At(value = "INVOKE", ordinal = 2,
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;fill(IIIII)V"))
    private void typinganimation$caretBar(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int color) {
        if (!typinganimation$ownsCaret()) {
            graphics.fill(x0, y0, x1, y1, color);
        }
    }

    /** The game's "_" caret at the end of the text, its second String draw (the first is the suggestion). */
    @Redirect(method = "extractWidgetRenderState", at = @At(value = "INVOKE", ordinal = 1,
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)V"))
    private void typinganimation$caretText(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int color,
            boolean shadow) {
        if (!typinganimation$ownsCaret()) {
            graphics.text(font, text, x, y, color, shadow);
        }
    }

    /** Draws the caret, gliding, then the ghosts. */
    @Inject(method = "extractWidgetRenderState", at = @At("RETURN"))
    private void typinganimation$end(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick,
            CallbackInfo ci) {
        if (typinganimation$modernUiHooked()) {
            return;
        }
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

    /**
     * The game's caret geometry: after the visible text before the cursor, only while the cursor is
     * in view; a bar inside the text or at the length limit, else "_" in the text colour.
     */
    @Unique
    private void typinganimation$caret(WidgetAnimation animation) {
        String visible = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        int offset = cursorPos - displayPos;
        if (offset < 0 || offset > visible.length()) {
            return;
        }
        int x = textX + font.width(applyFormat(visible.substring(0, offset), displayPos));
        boolean atEnd = cursorPos >= value.length();
        boolean insert = !atEnd || value.length() >= maxLength;
        int cell = atEnd ? font.width("_")
                : font.width(value.substring(cursorPos, value.offsetByCodePoints(cursorPos, 1)));
        int color = insert ? 0xFFD0D0D0 : isEditable ? textColor : textColorUneditable;
        TypingRenderer.caret(animation, this, font, x, textY, cell, color, insert, textShadow,
                highlightPos == cursorPos, Util.getMillis() - focusedTime);
    }

    @Unique
    private boolean typinganimation$ownsCaret() {
        return typinganimation$animation().frameActive && isFocused();
    }

    @Unique
    private ModernUiEditorAnimation typinganimation$modernUi() {
        if (typinganimation$modernUi == null) {
            typinganimation$modernUi = new ModernUiEditorAnimation();
        }
        return typinganimation$modernUi;
    }

    /*
     * Modern UI bridges. ModernUiMixinPlugin finds them by name in the merged class, so none is an
     * injector (those are renamed), and calls them from Modern UI's renderer: begin at its start,
     * the text bridges in place of its draws, end before its return.
     */

    private void typinganimation$modernUiBegin(GuiGraphicsExtractor graphics) {
        WidgetAnimation animation = typinganimation$animation();
        animation.kind = typinganimation$getFieldKind();
        // Kind, focus and failures are decided by the renderer, so no case here is native-only.
        typinganimation$modernUi().begin(animation, (EditBox) (Object) this, graphics, textX, textY, displayPos, value,
                false);
    }

    private void typinganimation$modernUiEnd() {
        typinganimation$modernUi().end(typinganimation$animation(), (EditBox) (Object) this, font);
    }

    private static void typinganimation$modernUiText(GuiGraphicsExtractor graphics, Font font,
            FormattedCharSequence text, int x, int y, int color, boolean shadow, EditBox box) {
        EditBoxMixin self = (EditBoxMixin) (Object) box;
        if (!self.typinganimation$modernUi().text(self.typinganimation$animation(), box, graphics, font, text, x, y,
                color, shadow)) {
            graphics.text(font, text, x, y, color, shadow);
        }
    }

    private static void typinganimation$modernUiPlainText(GuiGraphicsExtractor graphics, Font font, String text,
            int x, int y, int color, boolean shadow, EditBox box) {
        EditBoxMixin self = (EditBoxMixin) (Object) box;
        FormattedCharSequence sequence = sink -> StringDecomposer.iterateFormatted(text, Style.EMPTY, sink);
        if (!self.typinganimation$modernUi().text(self.typinganimation$animation(), box, graphics, font, sequence, x, y,
                color, shadow)) {
            graphics.text(font, text, x, y, color, shadow);
        }
    }

    /** Exactly "return false"; ModernUiMixinPlugin makes it return true once Modern UI's renderer is wired. */
    private static boolean typinganimation$modernUiHooked() {
        return false;
    }
}
