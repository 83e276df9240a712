// Stand-in for Minecraft's TitleScreen (Options... and Quit Game only), for Typing Animation's build and tests.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        // Minecraft's Singleplayer, Multiplayer and other title buttons above this row are not
        // built here.
        int y = height / 4 + 48 + 72 + 12;
        addRenderableWidget(Button.builder(Component.translatable("menu.options"),
                b -> minecraft.gui.setScreen(new OptionsScreen(this, false)))
                .bounds(width / 2 - 100, y, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.quit"), b -> minecraft.stop())
                .bounds(width / 2 + 2, y, 98, 20).build());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    /** The game's name drawn three times larger as the logo. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Text scaled up in place of Minecraft's logo image.
        graphics.pose().pushMatrix();
        graphics.pose().translate(width / 2f, 30f);
        graphics.pose().scale(3f, 3f);
        graphics.centeredText(font, Component.literal("MINECRAFT"), 0, 0, 0xFFFFFFFF);
        graphics.pose().popMatrix();
        graphics.text(font, Component.literal("Minecraft (stand-in)"), 2, height - 10, 0xFFFFFFFF);
    }
}
