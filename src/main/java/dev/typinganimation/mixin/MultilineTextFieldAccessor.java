/*
 * Exposes MultilineTextField's private displayLines list through a generated getter, with its
 * element type left as a wildcard.
 */
package dev.typinganimation.mixin;

import java.util.List;

import net.minecraft.client.gui.components.MultilineTextField;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MultilineTextField.class)
public interface MultilineTextFieldAccessor {
    @Accessor("displayLines")
    List<?> typinganimation$displayLines();
}
