// Stand-in for Scholar's display cache, for Typing Animation's build and tests.
package io.github.mortuusars.scholar.client.gui.widget.textbox;

import io.github.mortuusars.scholar.client.gui.widget.textbox.display.Cursor;
import io.github.mortuusars.scholar.client.gui.widget.textbox.display.HorizontalAlignment;
import io.github.mortuusars.scholar.client.gui.widget.textbox.display.Line;
import io.github.mortuusars.scholar.client.gui.widget.textbox.text.FormattedString;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;

/**
 * The box's text laid out in lines as wide as the box, broken at line breaks and after the last
 * space that fits; lines below the box's height are laid out but not shown. Rebuilt when read after
 * scheduleUpdate, so what is read always matches the editor.
 */
public class DisplayCache {
    private final TextBox box;
    private List<Line> allLines = List.of();
    private List<Line> lines = List.of();
    private Cursor cursor;
    private int cursorLine;
    private boolean dirty = true;

    DisplayCache(TextBox box) {
        this.box = box;
    }

    /** The lines inside the box. */
    public List<Line> getLines() {
        update();
        return lines;
    }

    public Cursor getCursor() {
        update();
        return cursor;
    }

    public void scheduleUpdate() {
        dirty = true;
    }

    /**
     * The code point on the line above (-1) or below (1) nearest the cursor's x; past the first or
     * last line, the start or end. A wrapped line's end is the next line's start, so it is skipped.
     */
    int verticalMove(int direction) {
        update();
        FormattedString text = box.getEditor().getString();
        String plain = text.toStringWithoutFormatting();
        int target = cursorLine + direction;
        if (target < 0) return 0;
        if (target >= allLines.size()) return plain.codePointCount(0, plain.length());
        Line line = allLines.get(target);
        String own = line.getString().toStringWithoutFormatting();
        int start = plain.offsetByCodePoints(0, line.firstCharIndex());
        int end = start + own.length() - (own.endsWith("\n") ? 1 : 0);
        boolean wrapped = !own.endsWith("\n") && target + 1 < allLines.size();
        int best = start;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = start; i <= end && !(wrapped && i == end && i > start);
                i = i < end ? plain.offsetByCodePoints(i, 1) : end + 1) {
            int distance = Math.abs(line.x() + box.getFont().width(text.substring(start, i).toString()) - cursor.x);
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return plain.codePointCount(0, best);
    }

    private void update() {
        if (!dirty) return;
        dirty = false;
        FormattedString text = box.getEditor().getString();
        String plain = text.toStringWithoutFormatting();
        Font font = box.getFont();
        List<Line> laid = new ArrayList<>();
        int start = 0;
        int end;
        int stop;
        do {
            end = start;
            int lastSpace = -1;
            while (end < plain.length() && plain.charAt(end) != '\n') {
                int next = plain.offsetByCodePoints(end, 1);
                if (end > start && font.width(text.substring(start, next).toString()) > box.getWidth()) break;
                end = next;
                if (plain.charAt(end - 1) == ' ') lastSpace = end;
            }
            if (end < plain.length() && plain.charAt(end) != '\n' && lastSpace > start) end = lastSpace;
            stop = end < plain.length() && plain.charAt(end) == '\n' ? end + 1 : end;
            String rendered = text.substring(start, end).toString();
            int width = font.width(rendered);
            int x = box.horizontalAlignment == HorizontalAlignment.CENTER ? (box.getWidth() - width) / 2 : 0;
            laid.add(new Line(text.substring(start, stop), plain.codePointCount(0, start), rendered, x,
                    laid.size() * font.lineHeight, width));
            start = stop;
            // A text ending in a line break gets an empty last line for the cursor.
        } while (stop < plain.length() || stop > end);
        allLines = laid;
        lines = laid.stream().filter(line -> line.y() + font.lineHeight <= box.getHeight()).toList();
        // The cursor is on the last line starting at or before it: a wrapped line's end shows at the next line's start.
        int at = plain.offsetByCodePoints(0, box.getEditor().getCursorPos());
        cursorLine = 0;
        while (cursorLine + 1 < laid.size() && plain.offsetByCodePoints(0, laid.get(cursorLine + 1).firstCharIndex()) <= at) {
            cursorLine++;
        }
        Line line = laid.get(cursorLine);
        int lineStart = plain.offsetByCodePoints(0, line.firstCharIndex());
        cursor = new Cursor(line.x() + font.width(text.substring(lineStart, at).toString()), line.y());
    }
}
