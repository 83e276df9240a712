// Stand-in for Scholar's text box, for Typing Animation's build and tests.
package io.github.mortuusars.scholar.client.gui.widget.textbox;

import io.github.mortuusars.scholar.client.gui.widget.textbox.display.Cursor;
import io.github.mortuusars.scholar.client.gui.widget.textbox.display.HorizontalAlignment;
import io.github.mortuusars.scholar.client.gui.widget.textbox.display.Line;
import io.github.mortuusars.scholar.client.gui.widget.textbox.text.FormattedString;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * A borderless multi-line text area for book pages and titles. Lines are drawn at their cache
 * positions from the box's top left corner, with no shadow; the caret is drawn after them.
 */
public class TextBox extends AbstractWidget {
    private final Font font;
    private final TextEditor editor = new TextEditor();
    private final DisplayCache displayCache = new DisplayCache(this);
    /** System.currentTimeMillis() at the last edit or cursor move: the caret stays solid 200 ms after it. */
    private long lastActionTime;
    private int fontColor = 0xFF000000;
    private int fontUnfocusedColor = 0xFF000000;
    HorizontalAlignment horizontalAlignment = HorizontalAlignment.LEFT;

    public TextBox(Font font, int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
        this.font = font;
    }

    public Font getFont() {
        return font;
    }

    public TextEditor getEditor() {
        return editor;
    }

    public DisplayCache getDisplayCache() {
        return displayCache;
    }

    public void setText(FormattedString text) {
        editor.setString(text);
        displayCache.scheduleUpdate();
    }

    public void setFontColor(int color) {
        fontColor = color;
    }

    public void setFontUnfocusedColor(int color) {
        fontUnfocusedColor = color;
    }

    public void setHorizontalAlignment(HorizontalAlignment alignment) {
        horizontalAlignment = alignment;
        displayCache.scheduleUpdate();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int color = isFocused() ? fontColor : fontUnfocusedColor;
        renderLines(graphics, mouseX, mouseY, partialTick, displayCache.getLines(), color);
        if (editor.isSelecting()) renderSelection(graphics);
        if (isFocused()) renderCursor(graphics, mouseX, mouseY, partialTick, editor, displayCache.getCursor(), color);
    }

    private void renderLines(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, List<Line> lines,
            int color) {
        for (Line line : lines) {
            graphics.text(font, line.renderedString(), getX() + line.x(), getY() + line.y(), color, false);
        }
    }

    private void renderSelection(GuiGraphicsExtractor graphics) {
        FormattedString text = editor.getString();
        String plain = text.toStringWithoutFormatting();
        int from = plain.offsetByCodePoints(0, Math.min(editor.getCursorPos(), editor.getSelectionPos()));
        int to = plain.offsetByCodePoints(0, Math.max(editor.getCursorPos(), editor.getSelectionPos()));
        for (Line line : displayCache.getLines()) {
            int start = plain.offsetByCodePoints(0, line.firstCharIndex());
            int end = start + line.getString().toStringWithoutFormatting().replace("\n", "").length();
            int left = Math.max(from, start);
            int right = Math.min(to, end);
            if (left < right) {
                int x = getX() + line.x();
                graphics.textHighlight(x + font.width(text.substring(start, left).toString()), getY() + line.y() - 1,
                        x + font.width(text.substring(start, right).toString()), getY() + line.y() + font.lineHeight);
            }
        }
    }

    /**
     * Called every focused frame, blinking here: solid 200 ms after an action, then on 301 ms of every
     * 600. At the end "_", or "<" after the last shown line when the end lies below the box; elsewhere
     * a bar. Nothing while selecting.
     */
    private void renderCursor(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, TextEditor editor,
            Cursor cursor, int color) {
        long elapsed = System.currentTimeMillis() - lastActionTime;
        if (editor.isSelecting() || elapsed > 200 && elapsed % 600 > 300) return;
        int x = getX() + cursor.x;
        int y = getY() + cursor.y;
        if (!editor.isCursorAtEnd()) {
            graphics.fill(x, y - 1, x + 1, y + font.lineHeight, color);
            return;
        }
        List<Line> lines = displayCache.getLines();
        boolean overflow = cursor.y + font.lineHeight > getHeight() && !lines.isEmpty();
        if (overflow) {
            Line last = lines.get(lines.size() - 1);
            x = getX() + last.x() + last.width();
            y = getY() + last.y();
        }
        graphics.text(font, overflow ? "<" : "_", x, y, color, false);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !event.isAllowedChatCharacter()) return false;
        editor.insert(event.codepointAsString());
        changed();
        return true;
    }

    /** Arrows move by code point or line (shift selects), Home/End to the text's ends, Enter breaks the line. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused()) return false;
        boolean shift = event.hasShiftDown();
        int cursor = editor.getCursorPos();
        switch (event.key()) {
            case 80 -> editor.setCursorPos(cursor - 1, shift);
            case 79 -> editor.setCursorPos(cursor + 1, shift);
            case 82 -> editor.setCursorPos(displayCache.verticalMove(-1), shift);
            case 81 -> editor.setCursorPos(displayCache.verticalMove(1), shift);
            case 74 -> editor.setCursorPos(0, shift);
            case 77 -> editor.setCursorToEnd(shift);
            case 42 -> editor.delete(-1);
            case 76 -> editor.delete(1);
            case 40, 88 -> editor.insert("\n");
            default -> {
                return false;
            }
        }
        changed();
        return true;
    }

    private void changed() {
        lastActionTime = System.currentTimeMillis();
        displayCache.scheduleUpdate();
    }
}
