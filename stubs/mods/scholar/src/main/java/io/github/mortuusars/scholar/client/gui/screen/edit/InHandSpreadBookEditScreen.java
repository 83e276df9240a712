// Stand-in for Scholar's edit screen of a book held in hand, for Typing Animation's build and tests.
package io.github.mortuusars.scholar.client.gui.screen.edit;

import net.minecraft.network.chat.Component;

/** A new, empty book. */
public class InHandSpreadBookEditScreen extends SpreadBookEditScreen {
    public InHandSpreadBookEditScreen() {
        super(Component.literal("Book"));
    }
}
