// Stand-in for Minecraft's Button, for Typing Animation's build and tests.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Extends AbstractWidget directly, whereas the game's Button sits on AbstractButton.
 */
public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void onPress(InputWithModifiers input) {
        onPress.onPress(this);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !visible || !event.isConfirmation()) return false;
        // No press sound is played, unlike the game's keyboard activation.
        onPress(event);
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Flat filled rectangles are drawn here, where the game draws textured button sprites.
        boolean lit = active && (isFocused() || isMouseOver(mouseX, mouseY));
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), lit ? 0xFFFFFFFF : 0xFF000000);
        graphics.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1,
            active ? 0xFF6F6F6F : 0xFF2C2C2C);
        Font font = Minecraft.getInstance().font;
        // A label wider than the button is cut at its inner edges.
        graphics.enableScissor(getX() + 2, getY(), getX() + getWidth() - 2, getY() + getHeight());
        // A label too wide for the button is only clipped here, whereas the game scrolls it back
        // and forth.
        graphics.centeredText(font, getMessage(), getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2,
            active ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.disableScissor();
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    /**
     * Only bounds can be set, unlike the game's builder, which also offers tooltip, position, size
     * and narration options.
     */
    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
