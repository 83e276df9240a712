package dev.typinganimation.mc;

import net.minecraft.client.gui.components.MultiLineEditBox;

/** Resets the typing animation state of a book page editor. */
public final class BookPageHooks {
    private BookPageHooks() {
    }

    /**
     * Editors without animation state are ignored; otherwise all effects are cleared on a page
     * change.
     */
    public static void pageChanged(MultiLineEditBox page) {
        if (page instanceof TypingStateHolder holder) {
            holder.typinganimation$animation().resetAll();
        }
    }
}
