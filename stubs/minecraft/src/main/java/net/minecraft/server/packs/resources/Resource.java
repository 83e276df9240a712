// Stand-in for Minecraft's Resource, for Typing Animation's build and tests.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.packs.PackResources;

/**
 * Opens its stream afresh on each read; unlike Minecraft's Resource, it carries no pack metadata.
 */
public final class Resource {
    private final PackResources source;
    private final IoSupplier<InputStream> streamSupplier;

    public Resource(PackResources source, IoSupplier<InputStream> streamSupplier) {
        this.source = source;
        this.streamSupplier = streamSupplier;
    }

    public PackResources source() { return source; }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(streamSupplier.get(), StandardCharsets.UTF_8));
    }
}
