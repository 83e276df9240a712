package dev.typinganimation.mc;

import dev.typinganimation.core.FieldKind;

/** Implemented by the game's text widgets through mixins, one animation per widget. */
public interface TypingStateHolder {
    /** Created on first use, never null. */
    WidgetAnimation typinganimation$animation();

    FieldKind typinganimation$getFieldKind();
}
