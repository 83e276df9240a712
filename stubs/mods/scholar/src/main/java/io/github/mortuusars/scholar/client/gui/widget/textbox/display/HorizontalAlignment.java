// Stand-in for Scholar's horizontal text alignment, for Typing Animation's build and tests.
package io.github.mortuusars.scholar.client.gui.widget.textbox.display;

public enum HorizontalAlignment {
    LEFT,
    CENTER
}
