package dev.typinganimation.mixin;

import dev.typinganimation.mc.ClasspathSoundPack;

import java.util.List;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ReloadableResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ReloadableResourceManager.class)
public abstract class ResourceReloadMixin {
    /**
     * Every reload, so the bundled sounds and the custom packs of the library are served whenever
     * no pack of the list holds them; the custom list is read anew on each reload.
     */
    @ModifyVariable(method = "createReload", at = @At("HEAD"), argsOnly = true)
    private List<PackResources> typinganimation$includeSounds(List<PackResources> packs) {
        return ClasspathSoundPack.includeIfMissing(PackType.CLIENT_RESOURCES, packs);
    }
}
