// Stand-in for Minecraft's MultiLineEditBox (a wrapping, scrolling text area), for Typing Animation's build and tests.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * Extends AbstractWidget directly in this stub, so the box has no scroll bar and no mouse-wheel
 * scrolling, and scrollAmount changes only through scrollToCursor; in Minecraft the box inherits
 * both the scroll bar and wheel scrolling from its scrolling-widget base class.
 */
public class MultiLineEditBox extends AbstractWidget {
    /** Space between the border and the text. */
    private static final int PADDING = 4;

    private final Font font;
    private final MultilineTextField textField;
    private final boolean showBackground;
    private int textColor;
    private boolean textShadow;
    private int cursorColor;
    /** How far the text is scrolled up, in GUI units. */
    private double scrollAmount;
    /** When the caret blink phase started: on focus and on every edit. */
    private long focusedTime;
    private Consumer<String> valueListener = value -> { };

    private MultiLineEditBox(Font font, int x, int y, int width, int height, Component message, Builder builder) {
        super(x, y, width, height, message);
        this.font = font;
        this.showBackground = builder.showBackground;
        this.textColor = builder.textColor;
        this.textShadow = builder.textShadow;
        this.cursorColor = builder.cursorColor;
        this.textField = new MultilineTextField(font, width - 2 * PADDING);
        textField.setCharacterLimit(builder.characterLimit);
        textField.setValueListener(this::onValueChange);
        textField.setCursorListener(this::scrollToCursor);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // No placeholder for an empty, unfocused box and no character-limit counter are drawn in
        // this stub, unlike Minecraft, which draws both when they are set.
        if (showBackground) {
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1, 0xFF000000);
        }
        graphics.enableScissor(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1);
        graphics.pose().pushMatrix();
        graphics.pose().translate(0.0f, (float) -scrollAmount);
        extractContents(graphics, mouseX, mouseY, partialTick);
        graphics.pose().popMatrix();
        graphics.disableScissor();
    }

    /** Lines, caret (a bar inside the text, "_" at its end) and selection, before scrolling. */
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        String value = textField.value();
        int left = getX() + PADDING;
        int top = getY() + PADDING;
        int index = 0;
        for (MultilineTextField.StringView line : textField.iterateLines()) {
            graphics.text(font, value.substring(line.beginIndex(), line.endIndex()), left, top + index++ * font.lineHeight,
                textColor, textShadow);
        }
        int cursor = textField.cursor();
        int lineIndex = textField.getLineAtCursor();
        MultilineTextField.StringView cursorLine = textField.getLineView(lineIndex);
        int cursorX = left + font.width(value.substring(cursorLine.beginIndex(), cursor));
        int cursorY = top + lineIndex * font.lineHeight;
        if (isFocused() && (Util.getMillis() - focusedTime) / 300 % 2 == 0) {
            if (cursor < value.length()) {
                graphics.fill(cursorX, cursorY - 1, cursorX + 1, cursorY + 1 + font.lineHeight, cursorColor);
            } else {
                graphics.text(font, "_", cursorX, cursorY, cursorColor, textShadow);
            }
        }
        if (textField.hasSelection()) {
            MultilineTextField.StringView selected = textField.getSelected();
            index = 0;
            for (MultilineTextField.StringView line : textField.iterateLines()) {
                int from = Math.max(selected.beginIndex(), line.beginIndex());
                int to = Math.min(selected.endIndex(), line.endIndex());
                if (from < to) {
                    int y = top + index * font.lineHeight;
                    graphics.textHighlight(left + font.width(value.substring(line.beginIndex(), from)), y,
                        left + font.width(value.substring(line.beginIndex(), to)), y + font.lineHeight);
                }
                index++;
            }
        }
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!visible || !isFocused() || !event.isAllowedChatCharacter()) return false;
        // Accepted even when the character limit drops it.
        textField.insertText(event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return visible && isFocused() && textField.keyPressed(event);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        textField.setSelecting(event.hasShiftDown());
        textField.seekCursorToPoint(event.x() - getX() - PADDING, event.y() - getY() - PADDING + scrollAmount);
    }

    public String getValue() {
        return textField.value();
    }

    public void setValue(String text) {
        setValue(text, false);
    }

    /** With allowOverflow the text is kept whole even past the character limit. */
    public void setValue(String text, boolean allowOverflow) {
        textField.setValue(text, allowOverflow);
    }

    public void setValueListener(Consumer<String> valueListener) {
        this.valueListener = valueListener;
    }

    @Override
    public void setFocused(boolean focused) {
        if (focused && !isFocused()) focusedTime = Util.getMillis();
        super.setFocused(focused);
    }

    private void onValueChange(String value) {
        focusedTime = Util.getMillis();
        valueListener.accept(value);
    }

    /** Scrolls just enough to show the cursor's line, never past the text. */
    private void scrollToCursor() {
        int visibleHeight = getHeight() - 2 * PADDING;
        int lineTop = textField.getLineAtCursor() * font.lineHeight;
        int maxScroll = Math.max(0, textField.getLineCount() * font.lineHeight - visibleHeight);
        double scroll = Math.max(Math.min(scrollAmount, lineTop), lineTop + font.lineHeight - visibleHeight);
        scrollAmount = Math.max(0, Math.min(scroll, maxScroll));
    }

    public static class Builder {
        private int x;
        private int y;
        private int characterLimit = Integer.MAX_VALUE;
        private int textColor = 0xFFE0E0E0;
        private boolean textShadow = true;
        private int cursorColor = 0xFFD0D0D0;
        private boolean showBackground = true;

        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        public Builder setY(int y) {
            this.y = y;
            return this;
        }

        public Builder setCharacterLimit(int characterLimit) {
            this.characterLimit = characterLimit;
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder setTextShadow(boolean textShadow) {
            this.textShadow = textShadow;
            return this;
        }

        public Builder setCursorColor(int cursorColor) {
            this.cursorColor = cursorColor;
            return this;
        }

        public Builder setShowBackground(boolean showBackground) {
            this.showBackground = showBackground;
            return this;
        }

        public MultiLineEditBox build(Font font, int width, int height, Component message) {
            return new MultiLineEditBox(font, x, y, width, height, message, this);
        }
    }
}
