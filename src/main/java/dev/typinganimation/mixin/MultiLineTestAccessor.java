/*
 * Mixin accessor that returns the MultilineTextField stored in a MultiLineEditBox's textField
 * field.
 */
package dev.typinganimation.mixin;

import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MultiLineEditBox.class)
public interface MultiLineTestAccessor {
    /**
     * Mixin generates this getter's body when the target class is loaded.
     */
    @Accessor("textField")
    MultilineTextField typinganimation$getTextField();
}
