/*
 * Generated getter for StringSplitter's private widthProvider, the character width source it
 * holds.
 */
package dev.typinganimation.mixin;

import net.minecraft.client.StringSplitter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StringSplitter.class)
public interface StringSplitterAccessor {
    @Accessor("widthProvider")
    StringSplitter.WidthProvider typinganimation$widthProvider();
}
