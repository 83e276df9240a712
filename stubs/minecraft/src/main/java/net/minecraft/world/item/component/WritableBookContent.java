// Stand-in for Minecraft's WritableBookContent, for Typing Animation's build and tests.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.network.Filterable;

public record WritableBookContent(List<Filterable<String>> pages) {
    public Stream<String> getPages() {
        return pages.stream().map(Filterable::raw);
    }
}
