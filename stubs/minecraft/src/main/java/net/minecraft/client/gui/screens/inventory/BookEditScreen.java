// Stand-in for Minecraft's BookEditScreen (a book and quill's pages), for Typing Animation's build and tests.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WritableBookContent;

public class BookEditScreen extends Screen {
    static final int IMAGE_WIDTH = 192;
    private static final int PAGE_CHARACTER_LIMIT = 1024;
    private static final int MAX_PAGES = 100;

    private final Player owner;
    private final InteractionHand hand;
    /** The edited text of every page; it outlives the widgets, which are rebuilt on each init. */
    private final List<String> pages = new ArrayList<>();
    private int currentPage;
    private MultiLineEditBox page;
    private Button forwardButton;
    private Button backButton;
    private Component pageMsg = Component.empty();

    public BookEditScreen(Player owner, ItemStack book, InteractionHand hand, WritableBookContent content) {
        super(Component.translatable("book.edit.title"));
        this.owner = owner;
        this.hand = hand;
        content.getPages().forEach(pages::add);
        if (pages.isEmpty()) pages.add("");
    }

    @Override
    protected void init() {
        int left = (width - IMAGE_WIDTH) / 2;
        page = MultiLineEditBox.builder().setX(left + 36).setY(32).setCharacterLimit(PAGE_CHARACTER_LIMIT)
                .setTextColor(0xFF000000).setCursorColor(0xFF000000).setTextShadow(false).setShowBackground(false)
                .build(font, 114, 128, Component.empty());
        page.setValueListener(value -> pages.set(currentPage, value));
        addRenderableWidget(page);
        addRenderableWidget(Button.builder(Component.translatable("book.signButton"),
                b -> minecraft.gui.setScreen(new BookSignScreen(this, owner, hand, pages)))
                .bounds(width / 2 - 100, 196, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> {
            // Only prints the page count; Minecraft's Done sends the edited pages to the server.
            System.out.println("[book] saved " + pages.size() + " pages");
            minecraft.gui.setScreen(null);
        }).bounds(width / 2 + 2, 196, 98, 20).build());
        forwardButton = addRenderableWidget(Button.builder(Component.literal(">"), b -> pageForward())
                .bounds(left + 116, 159, 23, 13).build());
        backButton = addRenderableWidget(Button.builder(Component.literal("<"), b -> pageBack())
                .bounds(left + 43, 159, 23, 13).build());
        setInitialFocus(page);
        updatePageContent();
    }

    /** Page Up and Page Down turn pages before the page box sees the key. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        switch (event.key()) {
            case 75 -> {
                backButton.onPress(event);
                return true;
            }
            case 78 -> {
                forwardButton.onPress(event);
                return true;
            }
            default -> {
                return super.keyPressed(event);
            }
        }
    }

    private void pageBack() {
        if (currentPage > 0) currentPage--;
        updatePageContent();
    }

    /** Past the last page a new empty page is added, up to the page limit. */
    private void pageForward() {
        if (currentPage < pages.size() - 1) {
            currentPage++;
        } else if (pages.size() < MAX_PAGES) {
            pages.add("");
            currentPage++;
        }
        updatePageContent();
    }

    /** Shows the current page in the page box (its whole text, cursor at the end) and updates the indicator. */
    private void updatePageContent() {
        page.setValue(pages.get(currentPage), true);
        pageMsg = Component.translatable("book.pageIndicator", currentPage + 1, pages.size());
        backButton.visible = currentPage > 0;
        forwardButton.visible = currentPage < MAX_PAGES - 1;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        extractBook(graphics, (width - IMAGE_WIDTH) / 2);
        int x = (width - IMAGE_WIDTH) / 2 + IMAGE_WIDTH - 44 - font.width(pageMsg.getString());
        graphics.text(font, pageMsg.getVisualOrderText(), x, 18, 0xFF000000, false);
    }

    /** A leather cover with a parchment page. */
    static void extractBook(GuiGraphicsExtractor graphics, int left) {
        // Plain fills where Minecraft draws the book texture.
        graphics.fill(left + 20, 2, left + 172, 182, 0xFF6B4226);
        graphics.fill(left + 28, 8, left + 164, 176, 0xFFF4ECD4);
    }
}
