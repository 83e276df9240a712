// Stand-in for Minecraft's MetadataSectionType (a typed pack.mcmeta section), for Typing Animation's build and tests.
package net.minecraft.server.packs.metadata;

public final class MetadataSectionType<T> {
    private MetadataSectionType() {
    }
}
