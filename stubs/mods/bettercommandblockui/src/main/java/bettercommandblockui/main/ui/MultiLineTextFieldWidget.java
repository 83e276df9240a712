// Stand-in for Better Command Block UI's multi-line command field, for Typing Animation's build and tests.
package bettercommandblockui.main.ui;

import bettercommandblockui.main.ui.screen.AbstractBetterCommandBlockScreen;
import bettercommandblockui.mixin.EditBoxAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * A command editor on top of the game's edit box, which keeps the value, cursor and selection. With a
 * suggestor the command is wrapped into rows, each continuation row indented by the brackets open at
 * its start, and coloured by the suggestor; without one it is a single raw line scrolled sideways.
 * Input is handled here, not by the edit box, so the edit box's own input paths never run for it.
 */
public class MultiLineTextFieldWidget extends EditBox {
    /** Text starts this far inside the border; rows are ROW_HEIGHT apart. */
    private static final int INSET = 5;
    private static final int ROW_HEIGHT = 10;
    /** Spaces per indentation level, and the deepest level shown. */
    private static final int INDENT = 2;
    private static final int MAX_LEVEL = 6;
    private static final int TEXT_COLOR = 0xFFE0E0E0;
    private static final int CARET_COLOR = 0xFFD0D0D0;

    private final EditBoxAccessor accessor = (EditBoxAccessor) (Object) this;
    private MultiLineCommandSuggestor suggestor;
    private boolean hasCommandSuggestor;
    /** Row i shows lineOffsets[i] indentation spaces, then the value from textOffsets[i] on. */
    private final List<String> lines = new ArrayList<>();
    private final List<Integer> lineOffsets = new ArrayList<>();
    private final List<Integer> textOffsets = new ArrayList<>();
    /** The suggestor's colour runs {start, argb} over the value; empty without a suggestor. */
    private List<int[]> textColors = List.of();
    private int scrolledLines;
    private final int visibleLines;
    /** Columns of every row scrolled out at the left. */
    private int horizontalOffset;

    public MultiLineTextFieldWidget(Font font, int x, int y, int width, int height, Component message,
            AbstractBetterCommandBlockScreen screen) {
        super(font, x, y, width, height, message);
        visibleLines = Math.max(1, (height - 2 * INSET) / ROW_HEIGHT);
    }

    public void setCommandSuggestor(MultiLineCommandSuggestor suggestor) {
        this.suggestor = suggestor;
        hasCommandSuggestor = true;
        horizontalOffset = 0;
        changed();
    }

    /** Sets the command as it is, § codes included, with the cursor at its end. */
    public void setRawText(String text) {
        super.setValue(text);
        changed();
    }

    /** Scrolls to a fraction of the rows that do not fit. */
    public void setScroll(double amount) {
        scrolledLines = (int) Math.round(amount * Math.max(0, lines.size() - visibleLines));
    }

    /** Scrolls sideways to a fraction of the longest row. */
    public void setHorizontalOffset(double amount) {
        int longest = hasCommandSuggestor ? 0 : getValue().length();
        for (String line : lines) longest = Math.max(longest, line.length());
        horizontalOffset = (int) Math.round(amount * Math.max(0, longest - 1));
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !event.isAllowedChatCharacter()) return false;
        insertText(event.codepointAsString());
        return true;
    }

    /** Arrows move by code point and, between rows, to the nearest x; shift extends the selection. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused()) return false;
        int cursor = getCursorPosition();
        boolean shift = event.hasShiftDown();
        switch (event.key()) {
            case 42 -> deleteChars(-1);
            case 76 -> deleteChars(1);
            case 80 -> moveCursorTo(Util.offsetByCodepoints(getValue(), cursor, -1), shift);
            case 79 -> moveCursorTo(Util.offsetByCodepoints(getValue(), cursor, 1), shift);
            case 82, 81 -> {
                if (!hasCommandSuggestor) return false;
                moveCursorTo(verticalTarget(event.key() == 82 ? -1 : 1), shift);
            }
            case 74 -> moveCursorTo(0, shift);
            case 77 -> moveCursorTo(getValue().length(), shift);
            default -> {
                return false;
            }
        }
        changed();
        return true;
    }

    @Override
    public void insertText(String text) {
        super.insertText(text);
        changed();
    }

    /**
     * Border, the rows (or the raw line), the selection, then the caret: a bar inside the text, "_"
     * at its end, blinking every 300 ms from the edit box's focus time.
     */
    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Font font = accessor.getFont();
        int x = getX() + INSET;
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1, 0xFF000000);
        graphics.enableScissor(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1);
        if (hasCommandSuggestor) {
            for (int i = firstRow(); i < endRow(); i++) drawColoredLine(graphics, lines.get(i), x, rowY(i), i);
        } else {
            drawRawText(graphics, x, rowY(0));
        }
        int cursor = getCursorPosition();
        int highlight = accessor.getHighlightPos();
        for (int i = firstRow(); i < endRow() && highlight != cursor; i++) {
            int from = Math.max(Math.min(cursor, highlight), rowStart(i));
            int to = Math.min(Math.max(cursor, highlight), rowEnd(i));
            if (from < to) {
                graphics.textHighlight(x + columnX(i, from), rowY(i) - 1, x + columnX(i, to), rowY(i) + font.lineHeight);
            }
        }
        int row = rowOf(cursor);
        boolean shown = cursor - rowStart(row) + rowIndent(row) >= horizontalOffset && row >= firstRow() && row < endRow();
        if (shown && isFocused() && highlight == cursor && (Util.getMillis() - accessor.getFocusedTime()) / 300 % 2 == 0) {
            int caretX = x + columnX(row, cursor);
            int caretY = rowY(row);
            if (cursor >= getValue().length()) graphics.text(font, "_", caretX, caretY, TEXT_COLOR);
            else graphics.fill(caretX, caretY - 1, caretX + 1, caretY + font.lineHeight + 1, CARET_COLOR);
        }
        graphics.disableScissor();
    }

    /** Draws row index from the horizontal offset on, one text call per colour run it crosses. */
    private void drawColoredLine(GuiGraphicsExtractor graphics, String text, int x, int y, int index) {
        Font font = accessor.getFont();
        int start = textOffsets.get(index);
        int indent = lineOffsets.get(index);
        int column = Math.min(horizontalOffset, text.length());
        while (column < text.length()) {
            // The indentation takes the colour of the row's first character.
            int source = start + Math.max(0, column - indent);
            int run = 0;
            while (run + 1 < textColors.size() && textColors.get(run + 1)[0] <= source) run++;
            int end = run + 1 < textColors.size() ? Math.min(text.length(), textColors.get(run + 1)[0] - start + indent)
                    : text.length();
            String segment = text.substring(column, end);
            graphics.text(font, segment, x, y, textColors.get(run)[1]);
            x += font.width(segment);
            column = end;
        }
    }

    private void drawRawText(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.text(accessor.getFont(), getValue().substring(Math.min(horizontalOffset, getValue().length())), x, y,
                TEXT_COLOR);
    }

    /** After every change of value or cursor: rows and colours anew, then the cursor scrolled into view. */
    private void changed() {
        layout();
        int cursor = getCursorPosition();
        if (hasCommandSuggestor) {
            int row = rowOf(cursor);
            scrolledLines = Math.max(Math.min(scrolledLines, row), row - visibleLines + 1);
            scrolledLines = Math.max(0, Math.min(scrolledLines, lines.size() - visibleLines));
        } else {
            String value = getValue();
            horizontalOffset = Math.min(horizontalOffset, cursor);
            while (horizontalOffset < cursor
                    && accessor.getFont().width(value.substring(horizontalOffset, cursor)) > getInnerWidth() - INSET) {
                horizontalOffset = value.offsetByCodePoints(horizontalOffset, 1);
            }
        }
    }

    /**
     * Fills rows as wide as the field allows, breaking after the last space or comma that fits (or
     * anywhere in a longer word); the empty command is one empty row.
     */
    private void layout() {
        lines.clear();
        lineOffsets.clear();
        textOffsets.clear();
        if (!hasCommandSuggestor) return;
        String value = getValue();
        Font font = accessor.getFont();
        int width = getWidth() - 2 * INSET;
        textColors = suggestor.colours(value);
        int start = 0;
        do {
            String indent = start == 0 ? ""
                    : " ".repeat(INDENT * Math.min(MAX_LEVEL, 1 + MultiLineCommandSuggestor.scan(value, start)[0]));
            int end = start;
            int lastBreak = -1;
            while (end < value.length()) {
                int next = value.offsetByCodePoints(end, 1);
                if (end > start && font.width(indent + value.substring(start, next)) > width) break;
                end = next;
                if (value.charAt(end - 1) == ' ' || value.charAt(end - 1) == ',') lastBreak = end;
            }
            if (end < value.length() && lastBreak > start) end = lastBreak;
            lines.add(indent + value.substring(start, end));
            lineOffsets.add(indent.length());
            textOffsets.add(start);
            start = end;
        } while (start < value.length());
    }

    /**
     * The position on the row above or below whose x is nearest the cursor's; past the first or last
     * row, the start or end. A row's first position is its predecessor's end, so it is skipped.
     */
    private int verticalTarget(int direction) {
        int cursor = getCursorPosition();
        int from = rowOf(cursor);
        int row = from + direction;
        if (row < 0) return 0;
        if (row >= lines.size()) return getValue().length();
        int x = columnX(from, cursor);
        int best = rowEnd(row);
        int position = row > 0 && rowStart(row) < rowEnd(row) ? getValue().offsetByCodePoints(rowStart(row), 1) : rowStart(row);
        for (; position <= rowEnd(row); position = getValue().offsetByCodePoints(position, 1)) {
            if (Math.abs(columnX(row, position) - x) < Math.abs(columnX(row, best) - x)) best = position;
            if (position == rowEnd(row)) break;
        }
        return best;
    }

    // The raw line counts as the single row 0.
    private int rowCount() {
        return hasCommandSuggestor ? lines.size() : 1;
    }

    private int rowStart(int row) {
        return hasCommandSuggestor ? textOffsets.get(row) : 0;
    }

    private int rowIndent(int row) {
        return hasCommandSuggestor ? lineOffsets.get(row) : 0;
    }

    private int rowEnd(int row) {
        return hasCommandSuggestor ? textOffsets.get(row) + lines.get(row).length() - lineOffsets.get(row)
                : getValue().length();
    }

    /** The first row reaching the position, so a row boundary belongs to the upper row. */
    private int rowOf(int position) {
        int row = 0;
        while (row + 1 < rowCount() && rowEnd(row) < position) row++;
        return row;
    }

    private int firstRow() {
        return hasCommandSuggestor ? scrolledLines : 0;
    }

    private int endRow() {
        return Math.min(rowCount(), firstRow() + (hasCommandSuggestor ? visibleLines : 1));
    }

    private int rowY(int row) {
        return getY() + INSET + ROW_HEIGHT * (row - firstRow());
    }

    /** Pixels from the row's left edge to the position, after the horizontal offset. */
    private int columnX(int row, int position) {
        String line = hasCommandSuggestor ? lines.get(row) : getValue();
        int from = Math.min(horizontalOffset, line.length());
        int column = Math.max(from, Math.min(position - rowStart(row) + rowIndent(row), line.length()));
        return accessor.getFont().width(line.substring(from, column));
    }
}
