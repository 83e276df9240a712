// Stand-in for Fabric Loader's client launcher: finds the mods, boots Mixin, starts the game stand-in through the game loader.
package standin.loader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/** Args: {@code --gameDir DIR}, {@code --mods PATH[,PATH...]}; the rest goes to the game's main. */
public final class Launcher {
  private Launcher() {
  }

  public static void main(String[] args) throws Throwable {
    Path gameDir = Path.of("run");
    List<URL> classPath = new ArrayList<>();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      classPath.add(url(entry));
    }
    List<String> gameArgs = new ArrayList<>();
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("--gameDir") && i + 1 < args.length) {
        gameDir = Path.of(args[++i]);
        // The game reads the same folder.
        gameArgs.add("--gameDir");
        gameArgs.add(args[i]);
      } else if (args[i].equals("--mods") && i + 1 < args.length) {
        for (String entry : args[++i].split(",")) {
          classPath.add(url(entry));
        }
      } else {
        gameArgs.add(args[i]);
      }
    }

    GameClassLoader loader = new GameClassLoader(classPath.toArray(URL[]::new), Launcher.class.getClassLoader());
    Thread.currentThread().setContextClassLoader(loader);
    ModRegistry.load(loader, gameDir.toAbsolutePath());
    System.out.println("[loader] mods loaded: " + ModRegistry.mods().stream()
        .map(m -> m.id() + " " + m.version()).collect(Collectors.joining(", ")));

    // Boot order that Mixin needs; no game class is touched before the DEFAULT phase.
    MixinService.gameLoader = loader;
    MixinBootstrap.init();
    for (ModRegistry.Mod mod : ModRegistry.mods()) {
      for (String config : mod.mixins()) {
        Mixins.addConfiguration(config);
        System.out.println("[loader] mixin config added: " + config + " (" + mod.id() + ")");
      }
    }
    MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
    MixinService.enterDefaultPhase();
    loader.setTransformer(MixinService.createTransformer());

    try {
      Class.forName("net.minecraft.client.main.Main", true, loader)
          .getMethod("main", String[].class).invoke(null, (Object) gameArgs.toArray(String[]::new));
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  private static URL url(String path) throws MalformedURLException {
    return new File(path).toURI().toURL();
  }
}
