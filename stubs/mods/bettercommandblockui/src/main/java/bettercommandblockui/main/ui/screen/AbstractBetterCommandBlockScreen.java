// Stand-in for Better Command Block UI's base command block screen, for Typing Animation's build and tests.
package bettercommandblockui.main.ui.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The screen that owns a command field. */
public abstract class AbstractBetterCommandBlockScreen extends Screen {
    protected AbstractBetterCommandBlockScreen(Component title) {
        super(title);
    }
}
