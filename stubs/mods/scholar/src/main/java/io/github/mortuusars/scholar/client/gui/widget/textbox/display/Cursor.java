// Stand-in for Scholar's cursor position, for Typing Animation's build and tests.
package io.github.mortuusars.scholar.client.gui.widget.textbox.display;

/** Where the caret is drawn, relative to the text box's top left corner. */
public class Cursor {
    public final int x;
    public final int y;

    public Cursor(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
