// Stand-in for Minecraft's EditBox (a one-line text field), for Typing Animation's build and tests.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean isEditable = true;
    /** Index of the first visible character. */
    private int displayPos;
    private int cursorPos;
    /** The other end of the selection; equal to cursorPos when nothing is selected. */
    private int highlightPos;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    private String suggestion;
    private Consumer<String> responder;
    /** When the caret blink phase started: on focus and on every edit. */
    private long focusedTime;
    private boolean centered;
    private boolean textShadow = true;
    private int textX;
    private int textY;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        updateTextPosition();
    }

    /**
     * The offset is ignored and the formatting cannot be replaced, so every run is unstyled. The
     * game lets a formatter set on the box style each run from its offset.
     */
    private FormattedCharSequence applyFormat(String text, int offset) {
        return FormattedCharSequence.forward(text, Style.EMPTY);
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1, 0xFF000000);
        }
        int color = isEditable ? textColor : textColorUneditable;
        String visible = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        int cursorOffset = cursorPos - displayPos;
        boolean cursorInView = cursorOffset >= 0 && cursorOffset <= visible.length();
        boolean blinkOn = isFocused() && cursorInView && (Util.getMillis() - focusedTime) / 300 % 2 == 0;
        // Always two runs, split at the cursor (clamped into the visible text).
        int split = Math.max(0, Math.min(cursorOffset, visible.length()));
        FormattedCharSequence before = applyFormat(visible.substring(0, split), displayPos);
        graphics.text(font, before, textX, textY, color, textShadow);
        int x = textX + font.width(before);
        FormattedCharSequence rest = applyFormat(visible.substring(split), displayPos + split);
        graphics.text(font, rest, x, textY, color, textShadow);
        int end = x + font.width(rest);
        int cursorX = cursorInView ? x : cursorOffset > 0 ? textX + getInnerWidth() : textX;
        if (suggestion != null && cursorPos == value.length()) {
            graphics.text(font, suggestion, end, textY, 0xFF808080, textShadow);
        }
        if (blinkOn) {
            if (cursorPos < value.length() || value.length() >= maxLength) {
                graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 1 + font.lineHeight, 0xFFD0D0D0);
            } else {
                graphics.text(font, "_", cursorX, textY, color, textShadow);
            }
        }
        if (highlightPos != cursorPos) {
            int highlightOffset = Math.max(0, Math.min(highlightPos - displayPos, visible.length()));
            int highlightX = textX + font.width(applyFormat(visible.substring(0, highlightOffset), displayPos));
            graphics.textHighlight(cursorX, textY - 1, highlightX, textY + 1 + font.lineHeight);
        }
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!visible || !isFocused() || !isEditable || !event.isAllowedChatCharacter()) return false;
        insertText(event.codepointAsString());
        return true;
    }

    /** Shift extends the selection, control moves and deletes by words. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only the deletion and cursor keys below are handled. The game's control shortcuts for
        // select all, copy, cut and paste are absent, so the clipboard is never touched.
        if (!visible || !isFocused()) return false;
        boolean shift = event.hasShiftDown();
        boolean words = event.hasControlDown();
        switch (event.key()) {
            case 42, 76 -> {
                int direction = event.key() == 42 ? -1 : 1;
                if (isEditable && words) deleteWords(direction);
                else if (isEditable) deleteChars(direction);
            }
            case 80 -> moveCursorTo(words ? getWordPosition(-1) : Util.offsetByCodepoints(value, cursorPos, -1), shift);
            case 79 -> moveCursorTo(words ? getWordPosition(1) : Util.offsetByCodepoints(value, cursorPos, 1), shift);
            case 74 -> moveCursorTo(0, shift);
            case 77 -> moveCursorTo(value.length(), shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Puts the cursor at the clicked character. */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        String shown = value.substring(displayPos);
        int index = font.plainSubstrByWidth(shown, (int) Math.floor(event.x()) - textX).length();
        moveCursorTo(displayPos + index, event.hasShiftDown());
    }

    /** Replaces the selection, dropping § and control characters and whatever exceeds maxLength. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        StringBuilder allowed = new StringBuilder();
        text.codePoints().filter(c -> new CharacterEvent(c).isAllowedChatCharacter()).forEach(allowed::appendCodePoint);
        int room = maxLength - value.length() + (end - start);
        String inserted = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        value = value.substring(0, start) + inserted + value.substring(end);
        setCursorPosition(start + inserted.length());
        highlightPos = cursorPos;
        onValueChange();
    }

    /** Deletes count code points after (positive) or before (negative) the cursor, or the selection. */
    public void deleteChars(int count) {
        if (highlightPos != cursorPos) insertText("");
        else deleteTo(Util.offsetByCodepoints(value, cursorPos, count));
    }

    /** Deletes to the word boundary in that direction, or the selection. */
    public void deleteWords(int direction) {
        if (highlightPos != cursorPos) insertText("");
        else deleteTo(getWordPosition(direction));
    }

    private void deleteTo(int target) {
        int start = Math.min(target, cursorPos);
        int end = Math.max(target, cursorPos);
        if (start == end) return;
        value = value.substring(0, start) + value.substring(end);
        setCursorPosition(start);
        highlightPos = cursorPos;
        onValueChange();
    }

    public void setValue(String text) {
        // No filter predicate is checked, unlike the game's setValue, which ignores text its
        // filter rejects.
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorTo(value.length(), false);
        onValueChange();
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            moveCursorTo(Math.min(cursorPos, maxLength), false);
            onValueChange();
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
        updateTextPosition();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
        updateTextPosition();
    }

    public boolean isVisible() {
        return visible;
    }

    public int getInnerWidth() {
        return bordered ? getWidth() - 8 : getWidth();
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    /** Moves the cursor and scrolls it into view; the selection's other end stays. */
    public void setCursorPosition(int position) {
        cursorPos = Math.max(0, Math.min(position, value.length()));
        scrollTo(cursorPos);
    }

    public void moveCursorTo(int position, boolean extendSelection) {
        setCursorPosition(position);
        if (!extendSelection) highlightPos = cursorPos;
    }

    @Override
    public void setFocused(boolean focused) {
        if (focused && !isFocused()) focusedTime = Util.getMillis();
        super.setFocused(focused);
    }

    private void onValueChange() {
        focusedTime = Util.getMillis();
        if (centered) updateTextPosition();
        if (responder != null) responder.accept(value);
    }

    /** Text starts 4 in from a border and is centred vertically; centred boxes centre the whole value when it fits. */
    private void updateTextPosition() {
        int left = bordered ? getX() + 4 : getX();
        textX = centered ? Math.max(left, getX() + (getWidth() - font.width(value)) / 2) : left;
        textY = bordered ? getY() + (getHeight() - 8) / 2 : getY();
    }

    /** Keeps displayPos so that the given position is visible and no room is left unused at the right. */
    private void scrollTo(int position) {
        displayPos = Math.min(displayPos, position);
        while (displayPos < position && font.width(value.substring(displayPos, position)) > getInnerWidth()) {
            displayPos = Util.offsetByCodepoints(value, displayPos, 1);
        }
        while (displayPos > 0 && font.width(value.substring(Util.offsetByCodepoints(value, displayPos, -1))) <= getInnerWidth()) {
            displayPos = Util.offsetByCodepoints(value, displayPos, -1);
        }
    }

    /** The start of the next word (direction 1) or of this or the previous word (direction -1). */
    private int getWordPosition(int direction) {
        int position = cursorPos;
        if (direction < 0) {
            while (position > 0 && value.charAt(position - 1) == ' ') position--;
            while (position > 0 && value.charAt(position - 1) != ' ') position--;
        } else {
            while (position < value.length() && value.charAt(position) != ' ') position++;
            while (position < value.length() && value.charAt(position) == ' ') position++;
        }
        return position;
    }
}
