// Stand-in for Minecraft's Filterable (raw text; no chat filter runs here, so no filtered copy), for Typing Animation's build and tests.
package net.minecraft.server.network;

public record Filterable<T>(T raw) {
    public static <T> Filterable<T> passThrough(T value) {
        return new Filterable<>(value);
    }
}
