// Stand-in for Minecraft's ChatScreen (the input line; sent messages are printed), for Typing Animation's build and tests.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    protected EditBox input;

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

    /** Keys the input line does not take: Enter sends the line and closes the chat. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) return true;
        if (!event.isConfirmation()) return false;
        this.handleChatInput(input.getValue(), true);
        minecraft.gui.setScreen(null);
        return true;
    }

    /** Blank lines are not sent; there is no server, so the message is printed. */
    public void handleChatInput(String message, boolean addToRecentChat) {
        message = message.strip();
        if (message.isEmpty()) return;
        System.out.println("[chat] " + message);
    }

    /** The world stays visible; only the input line gets a dark strip. */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(2, height - 14, width - 2, height - 2, 0x80000000);
    }
}
