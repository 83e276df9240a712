// Stand-in for Minecraft's BookSignScreen (title entry before signing a book), for Typing Animation's build and tests.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public class BookSignScreen extends Screen {
    private static final int TITLE_MAX_LENGTH = 32;

    private final BookEditScreen bookEditScreen;
    private final Player owner;
    private final InteractionHand hand;
    private final List<String> pages;
    private String titleValue = "";
    private Button finalizeButton;

    public BookSignScreen(BookEditScreen bookEditScreen, Player owner, InteractionHand hand, List<String> pages) {
        super(Component.translatable("book.sign.title"));
        this.bookEditScreen = bookEditScreen;
        this.owner = owner;
        this.hand = hand;
        this.pages = pages;
    }

    @Override
    protected void init() {
        int left = (width - BookEditScreen.IMAGE_WIDTH) / 2;
        EditBox titleBox = new EditBox(font, left + 36, 50, 114, 20, Component.translatable("book.editTitle"));
        titleBox.setMaxLength(TITLE_MAX_LENGTH);
        titleBox.setBordered(false);
        titleBox.setCentered(true);
        titleBox.setTextColor(0xFF000000);
        titleBox.setValue(titleValue);
        titleBox.setResponder(value -> {
            titleValue = value;
            finalizeButton.active = !value.isBlank();
        });
        addRenderableWidget(titleBox);
        finalizeButton = addRenderableWidget(Button.builder(Component.translatable("book.finalizeButton"), b -> {
            // Only prints; Minecraft's Sign and Close sends the title and pages to the server to
            // sign the book.
            System.out.println("[book] signed \"" + titleValue.strip() + "\" by " + owner.getName().getString()
                    + " (" + pages.size() + " pages, " + hand + ")");
            minecraft.gui.setScreen(null);
        }).bounds(width / 2 - 100, 196, 98, 20).build());
        finalizeButton.active = !titleValue.isBlank();
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> minecraft.gui.setScreen(bookEditScreen))
                .bounds(width / 2 + 2, 196, 98, 20).build());
        setInitialFocus(titleBox);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int left = (width - BookEditScreen.IMAGE_WIDTH) / 2;
        BookEditScreen.extractBook(graphics, left);
        int middle = left + 36 + 57;
        Component heading = Component.translatable("book.editTitle");
        graphics.text(font, heading.getVisualOrderText(), middle - font.width(heading.getString()) / 2, 34, 0xFF000000, false);
        Component author = Component.translatable("book.byAuthor", owner.getName());
        graphics.text(font, author.getVisualOrderText(), middle - font.width(author.getString()) / 2, 64, 0xFF555555, false);
        List<FormattedCharSequence> warning = font.split(Component.translatable("book.finalizeWarning"), 114);
        for (int i = 0; i < warning.size(); i++) graphics.text(font, warning.get(i), left + 36, 82 + i * 9, 0xFF000000, false);
    }
}
