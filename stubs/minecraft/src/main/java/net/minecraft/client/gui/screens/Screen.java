// Stand-in for Minecraft's Screen (base of every GUI screen: widgets, focus, input routing), for Typing Animation's build and tests.
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called by the game each time the screen is shown: the widgets are built anew, the screen's own state stays. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        resize(width, height);
    }

    protected void init() {
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void clearWidgets() {
        setFocused(null);
        children.clear();
        renderables.clear();
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        children.add(widget);
        renderables.add(widget);
        return widget;
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    public Component getTitle() {
        return title;
    }

    /** A dark backdrop, the widgets in the order added, then the tooltip of the hovered widget. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : renderables) renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget && widget.getTooltip() != null && widget.isMouseOver(mouseX, mouseY)) {
                extractTooltip(graphics, widget.getTooltip().message(), mouseX, mouseY);
                break;
            }
        }
    }

    /**
     * A flat translucent fill here, whereas Minecraft blurs the world or draws the title panorama
     * behind its menus.
     */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xC0101010);
    }

    /** Placed right of and above the pointer, kept on screen. */
    private void extractTooltip(GuiGraphicsExtractor graphics, Component message, int mouseX, int mouseY) {
        List<FormattedCharSequence> lines = font.split(message, 200);
        int textWidth = 0;
        for (FormattedCharSequence line : lines) textWidth = Math.max(textWidth, font.width(line));
        int x = Math.max(4, Math.min(mouseX + 12, width - textWidth - 4));
        int y = Math.max(4, Math.min(mouseY - 12, height - lines.size() * 10 - 4));
        graphics.fill(x - 4, y - 4, x + textWidth + 4, y + lines.size() * 10 + 2, 0xF0100010);
        for (int i = 0; i < lines.size(); i++) graphics.text(font, lines.get(i), x, y + i * 10, 0xFFFFFFFF);
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    /** Escape closes (when allowed), then the focused child, then Tab moves the focus (back with shift). */
    public boolean keyPressed(KeyEvent event) {
        // Arrow keys never move the focus here, though Minecraft's Screen moves between widgets
        // with them as well as with Tab.
        if (event.key() == 41 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        if (focused != null && focused.keyPressed(event)) return true;
        if (!event.isCycleFocus()) return false;
        List<GuiEventListener> candidates = children.stream()
            .filter(child -> !(child instanceof AbstractWidget widget) || widget.visible && widget.active)
            .toList();
        if (!candidates.isEmpty()) {
            int index = candidates.indexOf(focused);
            int step = event.hasShiftDown() ? -1 : 1;
            setFocused(candidates.get(index < 0 ? (step > 0 ? 0 : candidates.size() - 1)
                : Math.floorMod(index + step, candidates.size())));
        }
        return true;
    }

    /** The first child taking the click gets the focus; the click may close this screen. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return focused != null && focused.mouseReleased(event);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    /** Called when another screen replaces this one. */
    public void removed() {
    }

    public void tick() {
    }

    public void onFilesDrop(List<Path> paths) {
    }
}
