// Stand-in for Minecraft's PathPackResources (a pack read from folders or zips), for Typing Animation's build and tests.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.JarURLConnection;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Serves {@code assets/<ns>/<path>} from one or more {@code assets} folders; the first folder that
 * holds a file wins. Zip roots are opened as zip file systems and closed with the pack.
 */
public class PathPackResources implements PackResources {
    private final PackLocationInfo location;
    private final List<Path> assetRoots;
    private final List<FileSystem> opened;
    /** The game's own pack serves its namespace and the mods' language files only (no Fabric API here). */
    private final boolean builtIn;

    private PathPackResources(PackLocationInfo location, List<Path> assetRoots, List<FileSystem> opened) {
        this.location = location;
        this.assetRoots = assetRoots;
        this.opened = opened;
        this.builtIn = location.id().equals("vanilla");
    }

    /** The game's own pack: every {@code assets} folder on the given loader's class path. */
    public static PathPackResources fromClassPath(ClassLoader loader) throws IOException {
        List<Path> roots = new ArrayList<>();
        List<FileSystem> opened = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("assets"))) {
            try {
                if ("file".equals(url.getProtocol())) {
                    roots.add(Path.of(url.toURI()));
                } else if ("jar".equals(url.getProtocol())) {
                    Path jar = Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
                    FileSystem fs = FileSystems.newFileSystem(jar);
                    opened.add(fs);
                    roots.add(fs.getPath("/assets"));
                }
            } catch (URISyntaxException e) {
                throw new IOException("Bad class path entry " + url, e);
            }
        }
        return new PathPackResources(new PackLocationInfo("vanilla", Component.literal("Default"),
                PackSource.BUILT_IN, java.util.Optional.empty()), roots, opened);
    }

    /** A pack under resourcepacks/: a folder or a zip holding {@code assets/}. */
    public static PathPackResources open(Path pack) throws IOException {
        String id = "file/" + pack.getFileName();
        PackLocationInfo info = new PackLocationInfo(id, Component.literal(pack.getFileName().toString()),
                PackSource.DEFAULT, java.util.Optional.empty());
        if (Files.isDirectory(pack)) return new PathPackResources(info, List.of(pack.resolve("assets")), List.of());
        FileSystem fs = FileSystems.newFileSystem(pack);
        return new PathPackResources(info, List.of(fs.getPath("/assets")), List.of(fs));
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        if (builtIn && !id.getNamespace().equals("minecraft") && !id.getPath().startsWith("lang/")) return null;
        for (Path root : assetRoots) {
            Path file = root.resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(file)) return () -> Files.newInputStream(file);
        }
        return null;
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new LinkedHashSet<>();
        for (Path root : assetRoots) {
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> dirs = Files.list(root)) {
                dirs.filter(Files::isDirectory).forEach(dir -> namespaces.add(dir.getFileName().toString().replace("/", "")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return namespaces;
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public void close() {
        for (FileSystem fs : opened) {
            try {
                fs.close();
            } catch (IOException ignored) {
                // The pack is being dropped; a zip that fails to close holds no state worth keeping.
            }
        }
    }
}
