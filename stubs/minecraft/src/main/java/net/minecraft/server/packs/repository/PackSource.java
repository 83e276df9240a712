// Stand-in for Minecraft's PackSource (where a pack came from), for Typing Animation's build and tests.
package net.minecraft.server.packs.repository;

public final class PackSource {
    public static final PackSource BUILT_IN = new PackSource();
    public static final PackSource DEFAULT = new PackSource();

    private PackSource() {
    }
}
