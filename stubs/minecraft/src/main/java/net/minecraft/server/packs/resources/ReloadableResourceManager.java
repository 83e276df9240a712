// Stand-in for Minecraft's ReloadableResourceManager, for Typing Animation's build and tests.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/**
 * Holds the active pack list (later packs override earlier ones) and tells its listeners after
 * each reload. The reload runs on the calling thread, so the returned future is already done.
 */
public class ReloadableResourceManager {
    private final PackType type;
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();
    private List<PackResources> packs = List.of();

    public ReloadableResourceManager(PackType type) {
        this.type = type;
    }

    public void registerReloadListener(ResourceManagerReloadListener listener) {
        listeners.add(listener);
    }

    public CompletableFuture<Void> createReload(List<PackResources> packs) {
        try {
            List<PackResources> old = this.packs;
            this.packs = List.copyOf(packs);
            System.out.println("[resources] reload with packs: " + packs.stream()
                    .map(pack -> pack.location().id()).collect(java.util.stream.Collectors.joining(", ")));
            for (PackResources pack : old) {
                if (!this.packs.contains(pack)) pack.close();
            }
            for (ResourceManagerReloadListener listener : listeners) listener.onResourceManagerReload(this);
            return CompletableFuture.completedFuture(null);
        } catch (Throwable failure) {
            return CompletableFuture.failedFuture(failure);
        }
    }

    public Set<String> getNamespaces() {
        Set<String> namespaces = new LinkedHashSet<>();
        for (PackResources pack : packs) namespaces.addAll(pack.getNamespaces(type));
        return namespaces;
    }

    /** The copy from the last pack that has it. */
    public Optional<Resource> getResource(Identifier id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            IoSupplier<java.io.InputStream> stream = packs.get(i).getResource(type, id);
            if (stream != null) return Optional.of(new Resource(packs.get(i), stream));
        }
        return Optional.empty();
    }

    /** Every pack's copy, first pack first. */
    public List<Resource> getResourceStack(Identifier id) {
        List<Resource> stack = new ArrayList<>();
        for (PackResources pack : packs) {
            IoSupplier<java.io.InputStream> stream = pack.getResource(type, id);
            if (stream != null) stack.add(new Resource(pack, stream));
        }
        return stack;
    }

    /**
     * Hands every copy of each namespace's JSON object at path, first pack first, to the action; a copy
     * that cannot be read or used is printed after the tag and skipped.
     */
    public void forEachJsonObject(String path, String tag, BiConsumer<String, JsonObject> action) {
        for (String namespace : getNamespaces()) {
            for (Resource resource : getResourceStack(Identifier.fromNamespaceAndPath(namespace, path))) {
                try (Reader reader = resource.openAsReader()) {
                    action.accept(namespace, JsonParser.parseReader(reader).getAsJsonObject());
                } catch (Exception e) {
                    System.out.println(tag + " skipped " + namespace + ":" + path + " from "
                            + resource.source().location().id() + ": " + e);
                }
            }
        }
    }
}
