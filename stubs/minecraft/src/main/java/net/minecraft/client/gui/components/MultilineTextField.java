// Stand-in for Minecraft's MultilineTextField (the text model behind MultiLineEditBox), for Typing Animation's build and tests.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Util;

public class MultilineTextField {
    private final Font font;
    /** The value wrapped to width; a line ends before the newline or wrapping space it breaks at. */
    private final List<StringView> displayLines = new ArrayList<>();
    private final int width;
    private String value = "";
    private int cursor;
    /** The other end of the selection; equal to cursor when nothing is selected. */
    private int selectCursor;
    /** While set (shift held), cursor moves extend the selection. */
    private boolean selecting;
    private int characterLimit = Integer.MAX_VALUE;
    private Consumer<String> valueListener = value -> { };
    private Runnable cursorListener = () -> { };

    public MultilineTextField(Font font, int width) {
        this.font = font;
        this.width = width;
        reflowDisplayLines();
    }

    public void setCharacterLimit(int characterLimit) {
        this.characterLimit = characterLimit;
    }

    public void setValueListener(Consumer<String> valueListener) {
        this.valueListener = valueListener;
    }

    public void setCursorListener(Runnable cursorListener) {
        this.cursorListener = cursorListener;
    }

    public String value() {
        return value;
    }

    public int cursor() {
        return cursor;
    }

    /** Cuts the text to the character limit unless allowOverflow; the cursor goes to the end. */
    public void setValue(String text, boolean allowOverflow) {
        value = allowOverflow || text.length() <= characterLimit ? text : text.substring(0, characterLimit);
        cursor = value.length();
        selectCursor = cursor;
        onValueChange();
    }

    /** Replaces the selection, dropping § and control characters but newlines, and whatever exceeds the limit. */
    public void insertText(String text) {
        int start = Math.min(cursor, selectCursor);
        int end = Math.max(cursor, selectCursor);
        StringBuilder allowed = new StringBuilder();
        text.codePoints().filter(c -> c == '\n' || new CharacterEvent(c).isAllowedChatCharacter()).forEach(allowed::appendCodePoint);
        int room = characterLimit - (value.length() - (end - start));
        String inserted = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        if (inserted.isEmpty() && start == end) return;
        value = value.substring(0, start) + inserted + value.substring(end);
        cursor = start + inserted.length();
        selectCursor = cursor;
        onValueChange();
    }

    /** Deletes count code points after (positive) or before (negative) the cursor, or the selection. */
    public void deleteText(int count) {
        if (hasSelection()) {
            insertText("");
            return;
        }
        int target = Util.offsetByCodepoints(value, cursor, count);
        int start = Math.min(target, cursor);
        int end = Math.max(target, cursor);
        if (start == end) return;
        value = value.substring(0, start) + value.substring(end);
        cursor = start;
        selectCursor = cursor;
        onValueChange();
    }

    /** Editing and cursor keys; shift extends the selection, control makes Home/End go to the text's ends. */
    public boolean keyPressed(KeyEvent event) {
        selecting = event.hasShiftDown();
        StringView line = getLineView(getLineAtCursor());
        switch (event.key()) {
            case 42 -> deleteText(-1);
            case 76 -> deleteText(1);
            case 40, 88 -> insertText("\n");
            case 80 -> moveCursor(Util.offsetByCodepoints(value, cursor, -1));
            case 79 -> moveCursor(Util.offsetByCodepoints(value, cursor, 1));
            case 82 -> moveCursorLine(-1);
            case 81 -> moveCursorLine(1);
            case 74 -> moveCursor(event.hasControlDown() ? 0 : line.beginIndex());
            case 77 -> moveCursor(event.hasControlDown() ? value.length() : line.endIndex());
            default -> {
                return false;
            }
        }
        return true;
    }

    public void setSelecting(boolean selecting) {
        this.selecting = selecting;
    }

    /** Puts the cursor at the character under a point given relative to the first line's top left. */
    public void seekCursorToPoint(double x, double y) {
        int index = Math.max(0, Math.min((int) Math.floor(y / font.lineHeight), displayLines.size() - 1));
        moveCursor(indexAtWidth(index, (int) Math.floor(x)));
    }

    public boolean hasSelection() {
        return cursor != selectCursor;
    }

    public StringView getSelected() {
        return new StringView(Math.min(cursor, selectCursor), Math.max(cursor, selectCursor));
    }

    /** The index of the line holding the cursor: the last line starting at or before it. */
    public int getLineAtCursor() {
        int index = 0;
        while (index + 1 < displayLines.size() && displayLines.get(index + 1).beginIndex() <= cursor) index++;
        return index;
    }

    public StringView getLineView(int index) {
        return displayLines.get(index);
    }

    public int getLineCount() {
        return displayLines.size();
    }

    public Iterable<StringView> iterateLines() {
        return displayLines;
    }

    /** Keeps the horizontal position when moving to the line above or below. */
    private void moveCursorLine(int delta) {
        int current = getLineAtCursor();
        int target = Math.max(0, Math.min(current + delta, displayLines.size() - 1));
        if (target == current) return;
        StringView line = displayLines.get(current);
        moveCursor(indexAtWidth(target, font.width(value.substring(line.beginIndex(), cursor))));
    }

    /**
     * The index in the given line nearest the left of x; stops one short of a line end that is the
     * next line's start, so the cursor stays on the chosen line.
     */
    private int indexAtWidth(int lineIndex, int x) {
        StringView line = displayLines.get(lineIndex);
        int index = line.beginIndex() + font.plainSubstrByWidth(value.substring(line.beginIndex(), line.endIndex()), x).length();
        if (lineIndex + 1 < displayLines.size()) index = Math.min(index, displayLines.get(lineIndex + 1).beginIndex() - 1);
        return Math.max(line.beginIndex(), index);
    }

    private void moveCursor(int position) {
        cursor = Math.max(0, Math.min(position, value.length()));
        if (!selecting) selectCursor = cursor;
        cursorListener.run();
    }

    private void onValueChange() {
        reflowDisplayLines();
        valueListener.accept(value);
        cursorListener.run();
    }

    private void reflowDisplayLines() {
        displayLines.clear();
        font.getSplitter().splitLines(value, width, Style.EMPTY,
            (style, start, end) -> displayLines.add(new StringView(start, end)));
    }

    public record StringView(int beginIndex, int endIndex) {
    }
}
