// Stand-in for Modern UI's EditBox mixin (draws the box's text with Modern UI's layout), for Typing Animation's build and tests.
package icyllis.modernui.mc.text.mixin;

import icyllis.modernui.mc.text.TextLayoutEngine;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces the box's drawing; runs and the caret are placed by Modern UI's layout engine. */
@Mixin(value = EditBox.class, priority = 900)
public abstract class MixinEditBox {
    @Shadow @Final private Font font;
    @Shadow private String value;
    @Shadow private int maxLength;
    @Shadow private boolean bordered;
    @Shadow private boolean isEditable;
    @Shadow private int displayPos;
    @Shadow private int cursorPos;
    @Shadow private int highlightPos;
    @Shadow private int textColor;
    @Shadow private int textColorUneditable;
    @Shadow private String suggestion;
    @Shadow private long focusedTime;
    @Shadow private boolean textShadow;
    @Shadow private int textX;
    @Shadow private int textY;

    @Shadow
    private FormattedCharSequence applyFormat(String text, int offset) {
        throw new AssertionError();
    }

    @Shadow
    public abstract int getInnerWidth();

    /**
     * Same look as the game's: two formatted runs split at the caret while focused with it in view, else the visible
     * text as one plain run; then the suggestion, the caret and the selection.
     */
    @Inject(method = "extractWidgetRenderState", at = @At("HEAD"), cancellable = true)
    private void onExtractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick,
                                            CallbackInfo ci) {
        EditBox self = (EditBox) (Object) this;
        if (bordered) {
            int x1 = self.getX() + self.getWidth();
            int y1 = self.getY() + self.getHeight();
            graphics.fill(self.getX(), self.getY(), x1, y1, self.isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(self.getX() + 1, self.getY() + 1, x1 - 1, y1 - 1, 0xFF000000);
        }
        int color = isEditable ? textColor : textColorUneditable;
        String visible = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        int cursorOffset = cursorPos - displayPos;
        boolean cursorInView = cursorOffset >= 0 && cursorOffset <= visible.length();
        int split = Math.max(0, Math.min(cursorOffset, visible.length()));
        int cursorX;
        int end;
        if (cursorInView && self.isFocused()) {
            FormattedCharSequence before = applyFormat(visible.substring(0, split), displayPos);
            graphics.text(font, before, textX, textY, color, textShadow);
            cursorX = textX + modernui$advance(before);
            FormattedCharSequence rest = applyFormat(visible.substring(split), cursorPos);
            graphics.text(font, rest, cursorX, textY, color, textShadow);
            end = cursorX + modernui$advance(rest);
        } else {
            graphics.text(font, visible, textX, textY, color, textShadow);
            end = textX + modernui$advance(FormattedCharSequence.forward(visible, Style.EMPTY));
            cursorX = cursorInView ? textX + modernui$advance(FormattedCharSequence.forward(visible.substring(0, split),
                Style.EMPTY)) : cursorOffset > 0 ? textX + getInnerWidth() : textX;
        }
        if (suggestion != null && cursorPos == value.length()) {
            graphics.text(font, suggestion, end, textY, 0xFF808080, textShadow);
        }
        if (self.isFocused() && cursorInView && (Util.getMillis() - focusedTime) / 300 % 2 == 0) {
            if (cursorPos < value.length() || value.length() >= maxLength) {
                graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 1 + font.lineHeight, 0xFFD0D0D0);
            } else {
                graphics.text(font, "_", cursorX, textY, color, textShadow);
            }
        }
        if (highlightPos != cursorPos) {
            int highlightOffset = Math.max(0, Math.min(highlightPos - displayPos, visible.length()));
            int highlightX = textX + modernui$advance(applyFormat(visible.substring(0, highlightOffset), displayPos));
            graphics.textHighlight(cursorX, textY - 1, highlightX, textY + 1 + font.lineHeight);
        }
        ci.cancel();
    }

    /** Width of a run in whole GUI units, from Modern UI's layout. */
    @Unique
    private static int modernui$advance(FormattedCharSequence text) {
        return (int) Math.ceil(TextLayoutEngine.getInstance().lookupFormattedLayout(text, 0).getTotalAdvance());
    }
}
