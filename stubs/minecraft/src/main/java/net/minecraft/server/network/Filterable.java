// Stand-in for Minecraft's Filterable (raw text with an optional filtered copy), for Typing Animation's build and tests.
package net.minecraft.server.network;

import java.util.Optional;

public record Filterable<T>(T raw, Optional<T> filtered) {
    public static <T> Filterable<T> passThrough(T value) {
        return new Filterable<>(value, Optional.empty());
    }

    public T get(boolean filteredText) {
        return filteredText ? filtered.orElse(raw) : raw;
    }
}
