/*
 * Mixin accessor that returns the suggestion string held in an EditBox's suggestion field.
 */
package dev.typinganimation.mixin;

import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EditBox.class)
public interface EditBoxTestAccessor {
    @Accessor("suggestion")
    String typinganimation$getSuggestion();
}
