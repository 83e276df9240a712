// Stand-in for Minecraft's AbstractSignEditScreen (edits a sign's four lines), for Typing Animation's build and tests.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.font.TextFieldHelper;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;

public abstract class AbstractSignEditScreen extends Screen {
    private final SignBlockEntity sign;
    private SignText text;
    private final String[] messages;
    private final boolean isFrontText;
    private int frame;
    private int line;
    private TextFieldHelper signField;

    public AbstractSignEditScreen(SignBlockEntity sign, boolean isFrontText, boolean isTextFilteringEnabled) {
        super(Component.translatable("sign.edit"));
        this.sign = sign;
        this.isFrontText = isFrontText;
        this.text = sign.getText(isFrontText);
        this.messages = new String[4];
        for (int i = 0; i < 4; i++) messages[i] = text.getMessage(i, isTextFilteringEnabled).getString();
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(width / 2 - 100, height / 4 + 144, 200, 20).build());
        signField = new TextFieldHelper(() -> messages[line], this::setMessage,
                s -> font.width(s) <= sign.getMaxTextLineWidth());
    }

    /** Every typed character counts as handled, even one the width limit refused. */
    @Override
    public boolean charTyped(CharacterEvent event) {
        signField.charTyped(event);
        return true;
    }

    /** Up moves to the line above, Down or Enter to the one below (wrapping), the cursor to the line's end. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 82) {
            line = line - 1 & 3;
            signField.setCursorToEnd();
            return true;
        }
        if (event.key() == 81 || event.isConfirmation()) {
            line = line + 1 & 3;
            signField.setCursorToEnd();
            return true;
        }
        return signField.keyPressed(event) || super.keyPressed(event);
    }

    /** The caret blink runs on ticks. */
    @Override
    public void tick() {
        frame++;
    }

    /** Leaving the editor sends the text, here printed as the server would receive it. */
    @Override
    public void removed() {
        System.out.println("[sign] " + (isFrontText ? "front" : "back") + " text: " + String.join(" | ", messages));
    }

    private void setMessage(String message) {
        messages[line] = message;
        text = text.setMessage(line, Component.literal(message));
        sign.setText(text, isFrontText);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 40, 0xFFFFFFFF);
        graphics.pose().pushMatrix();
        graphics.pose().translate(width / 2f, 100f);
        extractSignBackground(graphics);
        extractSignText(graphics);
        graphics.pose().popMatrix();
    }

    /** Draws the board around the origin, the middle of the text block. */
    protected abstract void extractSignBackground(GuiGraphicsExtractor graphics);

    /**
     * Lines are centred, line i at {@code (i - 2) * lineHeight}. Plain dye colours are darkened
     * unless the text glows. The "_" caret shows at a line's end, a bar inside the text.
     */
    private void extractSignText(GuiGraphicsExtractor graphics) {
        int dye = text.getColor().getTextColor();
        int color = 0xFF000000 | (text.hasGlowingText() ? dye : darken(dye));
        boolean blinkOn = frame / 6 % 2 == 0;
        int cursor = signField.getCursorPos();
        int selection = signField.getSelectionPos();
        int lineHeight = sign.getTextLineHeight();
        for (int i = 0; i < messages.length; i++) {
            String s = messages[i];
            int y = i * lineHeight - 2 * lineHeight;
            graphics.text(font, s, -font.width(s) / 2, y, color, false);
            if (i == line && blinkOn && cursor >= s.length()) {
                graphics.text(font, "_", font.width(s) - font.width(s) / 2, y, color, false);
            }
        }
        String s = messages[line];
        int y = line * lineHeight - 2 * lineHeight;
        int left = -font.width(s) / 2;
        int cx = left + font.width(s.substring(0, Math.min(cursor, s.length())));
        if (blinkOn && cursor < s.length()) graphics.fill(cx, y - 1, cx + 1, y + lineHeight, 0xFF000000 | color);
        if (selection != cursor) {
            int from = left + font.width(s.substring(0, Math.min(Math.min(cursor, selection), s.length())));
            int to = left + font.width(s.substring(0, Math.min(Math.max(cursor, selection), s.length())));
            graphics.textHighlight(from, y, to, y + lineHeight);
        }
    }

    private static int darken(int rgb) {
        int r = (rgb >> 16 & 0xFF) * 2 / 5;
        int g = (rgb >> 8 & 0xFF) * 2 / 5;
        int b = (rgb & 0xFF) * 2 / 5;
        return r << 16 | g << 8 | b;
    }
}
