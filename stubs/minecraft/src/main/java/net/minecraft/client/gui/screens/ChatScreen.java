// Stand-in for Minecraft's ChatScreen (the input line, with up and down recalling sent lines; sent messages are printed), for Typing Animation's build and tests.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public class ChatScreen extends Screen {
    /** Lines sent in this run, oldest first; the game keeps them with its chat. */
    private static final List<String> RECENT = new ArrayList<>();
    protected EditBox input;
    private int historyPos = RECENT.size();
    private String historyBuffer = "";

    public ChatScreen() {
        super(Component.translatable("chat_screen.title"));
    }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
        input.setMaxLength(256);
        input.setBordered(false);
        addRenderableWidget(input);
        setInitialFocus(input);
    }

    /** Keys the input line does not take: Enter sends the line and closes the chat; up and down recall sent lines. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) return true;
        if (event.key() == 82 || event.key() == 81) {
            moveInHistory(event.key() == 82 ? -1 : 1);
            return true;
        }
        if (!event.isConfirmation()) return false;
        this.handleChatInput(input.getValue(), true);
        minecraft.gui.setScreen(null);
        return true;
    }

    /** Past the newest line the text typed before recalling comes back. */
    private void moveInHistory(int step) {
        int pos = Math.max(0, Math.min(RECENT.size(), historyPos + step));
        if (pos == historyPos) return;
        if (historyPos == RECENT.size()) historyBuffer = input.getValue();
        historyPos = pos;
        input.setValue(pos == RECENT.size() ? historyBuffer : RECENT.get(pos));
    }

    /** Blank lines are not sent; there is no server, so the message is printed. */
    public void handleChatInput(String message, boolean addToRecentChat) {
        message = message.strip();
        if (message.isEmpty()) return;
        if (addToRecentChat) RECENT.add(message);
        System.out.println("[chat] " + message);
    }

    /** The world stays visible; only the input line gets a dark strip. */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(2, height - 14, width - 2, height - 2, 0x80000000);
    }
}
