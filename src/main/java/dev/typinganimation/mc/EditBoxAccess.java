/*
 * Exposes an edit box's text formatting, maximum length and highlight position to other code.
 */
package dev.typinganimation.mc;

import net.minecraft.util.FormattedCharSequence;

public interface EditBoxAccess {
    FormattedCharSequence typinganimation$format(String text, int wrapWidth);
    int typinganimation$maxLength();
    int typinganimation$highlightPos();
}
