/*
 * Kinds of edit sound; path gives the lowercase name, e.g. "enter".
 */
package dev.typinganimation.core;

import java.util.Locale;

public enum TypingSoundAction {
    KEY,
    SPACE,
    BACKSPACE,
    ENTER;

    public String path() {
        return name().toLowerCase(Locale.ROOT);
    }
}
