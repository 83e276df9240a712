/*
 * Client-resource pack that serves the bundled typing sounds under the typinganimation namespace
 * and user sound files from an in-memory map under typinganimation_custom. includeIfMissing
 * decides whether to put a new instance ahead of a pack list. Bundled sounds are served only if no
 * single existing pack holds every bundled path, and custom sounds only if there are some and no
 * existing pack holds all of them. The includeBundled and includeCustom flags set there gate
 * getResource, listResources and getNamespaces in the same way. It also publishes the custom sound
 * ids it found for customAvailable.
 */
package dev.typinganimation.mc;

import dev.typinganimation.core.BundledSoundResources;
import dev.typinganimation.core.CustomSoundPackLibrary;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;

public final class ClasspathSoundPack implements PackResources {
  /**
   * Loaded when each instance is created; keys are paths inside the typinganimation_custom
   * namespace, values are the file bytes.
   */
  private final Map<String, byte[]> customResources =
      CustomSoundPackLibrary.defaultLibrary().resources();
  private boolean includeBundled = true;
  private boolean includeCustom = true;

  /**
   * Replaced as a whole set, and volatile so readers on other threads see the latest one; it stays
   * empty until includeIfMissing first runs.
   */
  private static volatile Set<String> loadedCustomIds = Set.of();

  public static boolean customAvailable(String id) { return loadedCustomIds.contains(id); }

  private void recordCustomIds() {
    HashSet<String> ids = new HashSet<>();
    for (String path : customResources.keySet()) {
      if (path.startsWith("sounds/custom/")) {
        // The id is the first path segment after sounds/custom/: "sounds/custom/click/a.ogg" gives
        // "click". The set merges repeats from several files.
        ids.add(path.substring("sounds/custom/".length()).split("/")[0]);
      }
    }
    loadedCustomIds = Set.copyOf(ids);
  }

  private static final PackLocationInfo LOCATION = new PackLocationInfo(
      "typinganimation:bundled_sounds",
      Component.literal("Typing Animation sounds"),
      PackSource.BUILT_IN,
      Optional.empty());

  public static List<PackResources> includeIfMissing(
      PackType type, List<PackResources> packs) {
    // Lists of any type other than client resources come back unchanged.
    if (type != PackType.CLIENT_RESOURCES) return packs;
    // missing turns false only when one pack by itself answers every bundled path; paths spread
    // across several packs still count as missing.
    boolean missing = true;
    for (PackResources pack : packs) {
      boolean complete = true;
      for (String path : BundledSoundResources.PATHS) {
        if (pack.getResource(type, id(path)) == null) {
          complete = false;
          break;
        }
      }
      if (complete) {
        missing = false;
        break;
      }
    }
    ClasspathSoundPack fallback = new ClasspathSoundPack();
    fallback.includeBundled = missing;
    // Ids are recorded on every call, even when the fallback ends up not being added.
    fallback.recordCustomIds();
    fallback.includeCustom = !fallback.customResources.isEmpty();
    if (fallback.includeCustom) {
      for (PackResources pack : packs) {
        boolean complete = true;
        for (String path : fallback.customResources.keySet()) {
          if (pack.getResource(type,
              Identifier.fromNamespaceAndPath("typinganimation_custom", path)) == null) {
            complete = false;
            break;
          }
        }
        if (complete) {
          fallback.includeCustom = false;
          break;
        }
      }
    }
    // When there is nothing to add, the caller gets its own list back; otherwise a new list with
    // the fallback at index 0, ahead of the given packs.
    if (!missing && !fallback.includeCustom) return packs;
    List<PackResources> withFallback = new ArrayList<>(packs.size() + 1);
    withFallback.add(fallback);
    withFallback.addAll(packs);
    return withFallback;
  }

  private static Identifier id(String path) {
    return Identifier.fromNamespaceAndPath("typinganimation", path);
  }

  @Override
  public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
    if (type != PackType.CLIENT_RESOURCES) return null;
    if ("typinganimation_custom".equals(id.getNamespace())) {
      if (!includeCustom) return null;
      byte[] bytes = customResources.get(id.getPath());
      // Each supplier call opens a fresh stream over the same stored bytes; unknown paths return
      // null.
      return bytes == null ? null : () -> new ByteArrayInputStream(bytes);
    }
    if (!includeBundled
        || !"typinganimation".equals(id.getNamespace())
        || !BundledSoundResources.PATHS.contains(id.getPath())) return null;
    // The bundled file is opened lazily on each supplier call; any Throwable from open is rethrown
    // unchanged through sneakyThrow.
    return () -> {
      try {
        return BundledSoundResources.open(id.getPath());
      } catch (Throwable e) {
        throw sneakyThrow(e);
      }
    };
  }

  @Override
  public void listResources(
      PackType type, String namespace, String directory, ResourceOutput output) {
    if (type != PackType.CLIENT_RESOURCES) return;
    // A non-empty directory gets a trailing slash, so "sounds" matches "sounds/a.ogg" but not
    // "soundsx/a.ogg"; an empty directory matches every path.
    String prefix = directory.isEmpty() ? "" : directory + "/";
    if ("typinganimation_custom".equals(namespace)) {
      if (!includeCustom) return;
      customResources.forEach((path, bytes) -> {
        if (path.startsWith(prefix)) {
          output.accept(
              Identifier.fromNamespaceAndPath("typinganimation_custom", path),
              () -> new ByteArrayInputStream(bytes));
        }
      });
      return;
    }
    if (!includeBundled || !"typinganimation".equals(namespace)) return;
    for (String path : BundledSoundResources.PATHS) {
      if (path.startsWith(prefix)) {
        output.accept(id(path), () -> {
          try {
            return BundledSoundResources.open(path);
          } catch (Throwable e) {
            throw sneakyThrow(e);
          }
        });
      }
    }
  }

  @Override
  public Set<String> getNamespaces(PackType type) {
    if (type != PackType.CLIENT_RESOURCES) return Set.of();
    // The custom namespace is listed only while custom serving is on and the map has entries,
    // paired with the bundled one as includeBundled allows.
    if (includeCustom && !customResources.isEmpty()) {
      return includeBundled
          ? Set.of("typinganimation", "typinganimation_custom")
          : Set.of("typinganimation_custom");
    }
    return includeBundled ? Set.of("typinganimation") : Set.of();
  }

  @Override
  public IoSupplier<InputStream> getRootResource(String... path) { return null; }

  @Override
  public <T> T getMetadataSection(MetadataSectionType<T> type) { return null; }

  @Override
  public PackLocationInfo location() { return LOCATION; }

  @Override
  public void close() {}

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
