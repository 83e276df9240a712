// Stand-in for Better Command Block UI's command block screen, for Typing Animation's build and tests.
package bettercommandblockui.main.ui.screen;

import bettercommandblockui.main.ui.MultiLineCommandSuggestor;
import bettercommandblockui.main.ui.MultiLineTextFieldWidget;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** A command block's editor: the command field with its suggestor, focused; Escape closes it. */
public class BetterCommandBlockScreen extends AbstractBetterCommandBlockScreen {
    public BetterCommandBlockScreen() {
        super(Component.literal("Command Block"));
    }

    @Override
    protected void init() {
        MultiLineTextFieldWidget field = new MultiLineTextFieldWidget(font, 30, 32, width - 60, height - 64,
                Component.literal("Command"), this);
        field.setMaxLength(32767);
        field.setCommandSuggestor(new MultiLineCommandSuggestor(minecraft, this, field, font, true, false, 0, 7,
                false, 0xD0000000));
        addRenderableWidget(field);
        setInitialFocus(field);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 14, 0xFFFFFFFF);
    }
}
