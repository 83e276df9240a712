// Stand-in for Minecraft's ResourceManagerReloadListener, for Typing Animation's build and tests.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ReloadableResourceManager manager);
}
