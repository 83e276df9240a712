// Stand-in for Minecraft's PackResources, for Typing Animation's build and tests.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * One resource pack; the mod implements exactly these seven methods. The game stand-in never lists a
 * pack's files nor reads its root files or metadata, so its own pack leaves those three unimplemented.
 */
public interface PackResources extends AutoCloseable {
    IoSupplier<InputStream> getResource(PackType type, Identifier id);

    default void listResources(PackType type, String namespace, String directory, ResourceOutput output) {
        throw new UnsupportedOperationException();
    }

    Set<String> getNamespaces(PackType type);

    default IoSupplier<InputStream> getRootResource(String... path) {
        throw new UnsupportedOperationException();
    }

    default <T> T getMetadataSection(MetadataSectionType<T> type) throws IOException {
        throw new UnsupportedOperationException();
    }

    PackLocationInfo location();

    @Override
    void close();

    interface ResourceOutput extends BiConsumer<Identifier, IoSupplier<InputStream>> {
    }
}
