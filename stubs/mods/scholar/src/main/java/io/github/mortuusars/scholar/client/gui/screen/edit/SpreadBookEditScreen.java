// Stand-in for Scholar's two-page book edit screen, for Typing Animation's build and tests.
package io.github.mortuusars.scholar.client.gui.screen.edit;

import io.github.mortuusars.scholar.client.gui.widget.textbox.TextBox;
import io.github.mortuusars.scholar.client.gui.widget.textbox.display.HorizontalAlignment;
import io.github.mortuusars.scholar.client.gui.widget.textbox.text.FormattedString;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * A book edited a spread (two pages) at a time, its title below. Page Down and Page Up turn to the
 * next or previous spread, keeping what was written; pages hold their text with § codes.
 */
public abstract class SpreadBookEditScreen extends Screen {
    private static final int PAPER = 0xFFF4EBD3;
    private static final int INK = 0xFF2B2118;
    protected TextBox leftPageTextBox;
    protected TextBox rightPageTextBox;
    protected TextBox titleTextBox;
    protected List<String> pages = new ArrayList<>(List.of("", ""));
    protected int currentSpread;

    protected SpreadBookEditScreen(Component title) {
        super(title);
    }

    @Override
    protected void init() {
        int x = width / 2 - 125;
        leftPageTextBox = addRenderableWidget(textBox(x, 36, 114, 128));
        rightPageTextBox = addRenderableWidget(textBox(x + 136, 36, 114, 128));
        titleTextBox = addRenderableWidget(textBox(x + 66, 180, 114, 18));
        titleTextBox.setHorizontalAlignment(HorizontalAlignment.CENTER);
        setTextBoxes(true);
        setInitialFocus(leftPageTextBox);
    }

    private TextBox textBox(int x, int y, int width, int height) {
        TextBox box = new TextBox(font, x, y, width, height);
        box.setFontColor(INK);
        box.setFontUnfocusedColor(INK);
        return box;
    }

    /** Puts the current spread's pages in the page boxes, the cursors at their ends or else their starts. */
    protected void setTextBoxes(boolean cursorsToEnd) {
        leftPageTextBox.setText(FormattedString.parse(pages.get(2 * currentSpread)));
        rightPageTextBox.setText(FormattedString.parse(pages.get(2 * currentSpread + 1)));
        for (TextBox box : List.of(leftPageTextBox, rightPageTextBox)) {
            if (cursorsToEnd) box.getEditor().setCursorToEnd(false);
            else box.getEditor().setCursorPos(0, false);
        }
    }

    /** Going back lands at the ends of the earlier pages, going on at the starts of the next ones. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) return true;
        int step = event.key() == 78 ? 1 : event.key() == 75 ? -1 : 0;
        if (step == 0 || currentSpread + step < 0) return false;
        pages.set(2 * currentSpread, leftPageTextBox.getEditor().getString().toString());
        pages.set(2 * currentSpread + 1, rightPageTextBox.getEditor().getString().toString());
        currentSpread += step;
        while (pages.size() < 2 * currentSpread + 2) pages.add("");
        setTextBoxes(step < 0);
        return true;
    }

    /** Paper behind the boxes, with the page numbers above the pages. */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        for (TextBox box : List.of(leftPageTextBox, rightPageTextBox, titleTextBox)) {
            graphics.fill(box.getX() - 5, box.getY() - 5, box.getX() + box.getWidth() + 5, box.getY() + box.getHeight() + 5, PAPER);
        }
        graphics.centeredText(font, Component.literal(String.valueOf(2 * currentSpread + 1)),
                leftPageTextBox.getX() + leftPageTextBox.getWidth() / 2, 20, 0xFFFFFFFF);
        graphics.centeredText(font, Component.literal(String.valueOf(2 * currentSpread + 2)),
                rightPageTextBox.getX() + rightPageTextBox.getWidth() / 2, 20, 0xFFFFFFFF);
    }
}
