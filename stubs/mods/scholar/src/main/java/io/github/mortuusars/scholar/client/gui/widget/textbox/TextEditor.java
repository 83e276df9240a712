// Stand-in for Scholar's text editor, for Typing Animation's build and tests.
package io.github.mortuusars.scholar.client.gui.widget.textbox;

import io.github.mortuusars.scholar.client.gui.widget.textbox.text.FormattedString;

/** The text with a cursor and a selection end, both code point indices into the plain text. */
public class TextEditor {
    private FormattedString string = FormattedString.parse("");
    private int cursorPos;
    private int selectionPos;

    public FormattedString getString() {
        return string;
    }

    public int getCursorPos() {
        return cursorPos;
    }

    int getSelectionPos() {
        return selectionPos;
    }

    public boolean isSelecting() {
        return cursorPos != selectionPos;
    }

    public boolean isCursorAtEnd() {
        return cursorPos == length();
    }

    /** With selecting the selection's other end stays; otherwise it follows the cursor. */
    public void setCursorPos(int position, boolean selecting) {
        cursorPos = Math.max(0, Math.min(position, length()));
        if (!selecting) selectionPos = cursorPos;
    }

    public void setCursorToEnd(boolean selecting) {
        setCursorPos(length(), selecting);
    }

    /** A new text keeps the cursor and selection end where they still fit. */
    void setString(FormattedString string) {
        this.string = string;
        cursorPos = Math.min(cursorPos, length());
        selectionPos = Math.min(selectionPos, length());
    }

    /** Replaces the selection with plain text, leaving the cursor after it. */
    void insert(String text) {
        int from = Math.min(cursorPos, selectionPos);
        string = string.replace(index(from), index(Math.max(cursorPos, selectionPos)), text);
        setCursorPos(from + text.codePointCount(0, text.length()), false);
    }

    /** Deletes the selection, or else one code point before (direction -1) or after (1) the cursor. */
    void delete(int direction) {
        if (!isSelecting()) setCursorPos(cursorPos + direction, true);
        insert("");
    }

    private int length() {
        String plain = string.toStringWithoutFormatting();
        return plain.codePointCount(0, plain.length());
    }

    private int index(int codePoint) {
        return string.toStringWithoutFormatting().offsetByCodePoints(0, codePoint);
    }
}
