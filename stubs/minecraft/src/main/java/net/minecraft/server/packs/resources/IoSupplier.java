// Stand-in for Minecraft's IoSupplier, for Typing Animation's build and tests.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
