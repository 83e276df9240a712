// Stand-in for Fabric Loader's Mixin service: Mixin reads game and mod classes through the launcher's game loader.
package standin.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

/** Found by Mixin through META-INF/services; the launcher hands it the game loader before MixinBootstrap.init(). */
public final class MixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
  static GameClassLoader gameLoader;
  private static IConsumer<MixinEnvironment.Phase> phaseConsumer;
  private static IMixinTransformerFactory transformerFactory;

  @Override
  public String getName() {
    return "Standin";
  }

  @Override
  public boolean isValid() {
    return gameLoader != null;
  }

  @Override
  public void offer(IMixinInternal internal) {
    if (internal instanceof IMixinTransformerFactory factory) {
      transformerFactory = factory;
    }
    super.offer(internal);
  }

  @Override
  public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> consumer) {
    super.wire(phase, consumer);
    phaseConsumer = consumer;
  }

  /** Without the DEFAULT phase Mixin selects no config and applies nothing. */
  static void enterDefaultPhase() {
    phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
  }

  static IMixinTransformer createTransformer() {
    return transformerFactory.createTransformer();
  }

  @Override
  public IClassProvider getClassProvider() {
    return this;
  }

  @Override
  public IClassBytecodeProvider getBytecodeProvider() {
    return this;
  }

  @Override
  public ITransformerProvider getTransformerProvider() {
    return null;
  }

  @Override
  public IClassTracker getClassTracker() {
    return null;
  }

  @Override
  public IMixinAuditTrail getAuditTrail() {
    return null;
  }

  @Override
  public Collection<String> getPlatformAgents() {
    return List.of();
  }

  @Override
  public IContainerHandle getPrimaryContainer() {
    return new ContainerHandleVirtual(getName());
  }

  @Override
  public InputStream getResourceAsStream(String name) {
    return gameLoader.getResourceAsStream(name);
  }

  @Override
  public URL[] getClassPath() {
    return gameLoader.getURLs();
  }

  @Override
  public Class<?> findClass(String name) throws ClassNotFoundException {
    return Class.forName(name, true, gameLoader);
  }

  @Override
  public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
    return Class.forName(name, initialize, gameLoader);
  }

  @Override
  public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
    return Class.forName(name, initialize, MixinService.class.getClassLoader());
  }

  @Override
  public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
    return getClassNode(name, true, 0);
  }

  @Override
  public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
    return getClassNode(name, runTransformers, 0);
  }

  /** The untransformed class file as a tree; names come with '.' or '/'. */
  @Override
  public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
      throws ClassNotFoundException, IOException {
    // runTransformers is ignored; Fabric's service runs its own non-Mixin transformers on the
    // bytes when it is true.
    String path = name.replace('.', '/') + ".class";
    try (InputStream in = gameLoader.getResourceAsStream(path)) {
      if (in == null) {
        throw new ClassNotFoundException(name);
      }
      ClassNode node = new ClassNode();
      new ClassReader(in.readAllBytes()).accept(node, readerFlags);
      return node;
    }
  }

  /** Mixin's default logger drops everything; this one prints WARN and above (INFO too with mixin.debug.verbose). */
  @Override
  protected ILogger createLogger(String name) {
    return new StderrLogger(name);
  }

  private static final class StderrLogger extends LoggerAdapterAbstract {
    private final Level threshold = Boolean.getBoolean("mixin.debug.verbose") ? Level.INFO : Level.WARN;

    StderrLogger(String name) {
      super(name);
    }

    @Override
    public String getType() {
      return "stderr";
    }

    @Override
    public void catching(Level level, Throwable t) {
      log(level, "Catching", t);
    }

    @Override
    public void log(Level level, String message, Object... params) {
      if (level.compareTo(threshold) > 0) {
        return;
      }
      StringBuilder out = new StringBuilder();
      int p = 0;
      int from = 0;
      for (int at = message.indexOf("{}"); at >= 0 && p < params.length; at = message.indexOf("{}", from)) {
        out.append(message, from, at).append(params[p++]);
        from = at + 2;
      }
      out.append(message.substring(from));
      print(level, out.toString(), p < params.length && params[params.length - 1] instanceof Throwable t ? t : null);
    }

    @Override
    public void log(Level level, String message, Throwable t) {
      if (level.compareTo(threshold) <= 0) {
        print(level, message, t);
      }
    }

    @Override
    public <T extends Throwable> T throwing(T t) {
      log(Level.WARN, "Throwing", t);
      return t;
    }

    private void print(Level level, String message, Throwable t) {
      PrintStream err = System.err;
      err.println("[mixin/" + level + "] " + message);
      if (t != null) {
        t.printStackTrace(err);
      }
    }
  }
}
