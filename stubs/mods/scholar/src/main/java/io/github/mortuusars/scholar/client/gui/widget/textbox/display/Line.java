// Stand-in for Scholar's display line, for Typing Animation's build and tests.
package io.github.mortuusars.scholar.client.gui.widget.textbox.display;

import io.github.mortuusars.scholar.client.gui.widget.textbox.text.FormattedString;

/**
 * One drawn line: its text (with the line break that ends it, if any), the code point index of its
 * first char in the whole text, the § string drawn, and its place and width relative to the box.
 */
public record Line(FormattedString text, int firstCharIndex, String renderedString, int x, int y, int width) {
    public FormattedString getString() {
        return text;
    }
}
