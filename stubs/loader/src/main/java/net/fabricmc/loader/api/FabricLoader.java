// Stand-in for Fabric Loader's public API: answers from the mods the launcher found (standin.loader.ModRegistry).
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import standin.loader.ModRegistry;

public final class FabricLoader {
  private static final FabricLoader INSTANCE = new FabricLoader();

  private FabricLoader() {
  }

  public static FabricLoader getInstance() {
    return INSTANCE;
  }

  public boolean isModLoaded(String id) {
    return ModRegistry.find(id) != null;
  }

  /** {@code <game dir>/config}, created on first use as the real loader does. */
  public Path getConfigDir() {
    Path dir = ModRegistry.gameDir().resolve("config");
    try {
      Files.createDirectories(dir);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return dir;
  }

  /** Instances of every mod's entrypoint classes under {@code key}, in load order; each class is built once. */
  public <T> List<T> getEntrypoints(String key, Class<T> type) {
    List<T> out = new ArrayList<>();
    for (ModRegistry.Mod mod : ModRegistry.mods()) {
      for (String className : mod.entrypoints(key)) {
        out.add(type.cast(ModRegistry.instance(className, FabricLoader.class.getClassLoader())));
      }
    }
    return out;
  }
}
