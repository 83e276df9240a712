// Stand-in for Fabric Loader's mod discovery: the mods described by the fabric.mod.json files on the game class path.
package standin.loader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Shared by the launcher and the child-loaded net.fabricmc classes (standin.loader is parent-delegated). */
public final class ModRegistry {
  private static final List<Mod> MODS = new ArrayList<>();
  private static final Map<String, Object> INSTANCES = new HashMap<>();
  private static Path gameDir = Path.of("run");

  private ModRegistry() {
  }

  public record Mod(String id, String version, Map<String, List<String>> entrypoints, List<String> mixins, URL origin) {
    public List<String> entrypoints(String key) {
      return entrypoints.getOrDefault(key, List.of());
    }
  }

  static void load(ClassLoader gameLoader, Path dir) throws IOException {
    gameDir = dir;
    for (URL url : Collections.list(gameLoader.getResources("fabric.mod.json"))) {
      try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
        Mod mod = parse(JsonParser.parseReader(in).getAsJsonObject(), url);
        if (find(mod.id()) != null) {
          throw new IllegalStateException("mod " + mod.id() + " found twice: " + url + " and " + find(mod.id()).origin());
        }
        MODS.add(mod);
      }
    }
  }

  private static Mod parse(JsonObject json, URL url) {
    Map<String, List<String>> entrypoints = new LinkedHashMap<>();
    if (json.has("entrypoints")) {
      for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
        entrypoints.put(e.getKey(), names(e.getValue().getAsJsonArray(), "value"));
      }
    }
    // An object entry's environment field is ignored, so every config is added; Fabric applies a
    // config only on its own side.
    List<String> mixins = json.has("mixins") ? names(json.getAsJsonArray("mixins"), "config") : List.of();
    // Fabric rejects a fabric.mod.json without a version; here it becomes "?".
    String version = json.has("version") ? json.get("version").getAsString() : "?";
    return new Mod(json.get("id").getAsString(), version, entrypoints, mixins, url);
  }

  /** Entries are plain strings or objects carrying the name under {@code key}. */
  private static List<String> names(JsonArray array, String key) {
    List<String> out = new ArrayList<>();
    for (JsonElement e : array) {
      out.add(e.isJsonObject() ? e.getAsJsonObject().get(key).getAsString() : e.getAsString());
    }
    return out;
  }

  public static List<Mod> mods() {
    return Collections.unmodifiableList(MODS);
  }

  public static Mod find(String id) {
    for (Mod mod : MODS) {
      if (mod.id().equals(id)) {
        return mod;
      }
    }
    return null;
  }

  public static Path gameDir() {
    return gameDir;
  }

  /** One instance per entrypoint class, as Fabric shares it between the keys that name it. */
  public static synchronized Object instance(String className, ClassLoader loader) {
    Object instance = INSTANCES.get(className);
    if (instance == null) {
      try {
        // Takes only a class name with a no-argument constructor and ignores any adapter; Fabric
        // also accepts Class::field and Class::method references, which fail here.
        instance = Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("cannot create entrypoint " + className, e);
      }
      INSTANCES.put(className, instance);
    }
    return instance;
  }
}
