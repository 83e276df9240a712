// Stand-in for Fabric Loader's Knot class loader: child-first, every game and mod class passes the Mixin transformer.
package standin.loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class GameClassLoader extends URLClassLoader {
  /** Left to the parent: the JDK, Mixin and ASM (one copy of their types for the plugin casts), the launcher's state. */
  private static final String[] PARENT_FIRST = {
      "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.", "standin.loader."};

  private static final String MIXIN_MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";

  private volatile IMixinTransformer transformer;

  static {
    registerAsParallelCapable();
  }

  GameClassLoader(URL[] urls, ClassLoader parent) {
    super("game", urls, parent);
  }

  void setTransformer(IMixinTransformer transformer) {
    this.transformer = transformer;
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    for (String prefix : PARENT_FIRST) {
      if (name.startsWith(prefix)) {
        return super.loadClass(name, resolve);
      }
    }
    synchronized (getClassLoadingLock(name)) {
      Class<?> c = findLoadedClass(name);
      if (c == null) {
        byte[] bytes = readClass(name);
        if (bytes == null) {
          return super.loadClass(name, resolve);
        }
        c = define(name, bytes);
      }
      if (resolve) {
        resolveClass(c);
      }
      return c;
    }
  }

  private Class<?> define(String name, byte[] bytes) {
    IMixinTransformer t = transformer;
    if (t != null) {
      byte[] original = bytes;
      bytes = t.transformClassBytes(name, name, bytes);
      if (bytes != original) {
        reportApplied(name, bytes);
      }
    }
    return defineClass(name, bytes, 0, bytes.length);
  }

  /** Names the mixins merged into a class, from the {@code @MixinMerged} marks Mixin leaves on what it adds. */
  private static void reportApplied(String name, byte[] bytes) {
    ClassNode node = new ClassNode();
    new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
    Set<String> mixins = new TreeSet<>();
    for (MethodNode method : node.methods) {
      if (method.visibleAnnotations == null) {
        continue;
      }
      for (AnnotationNode a : method.visibleAnnotations) {
        if (a.desc.equals(MIXIN_MERGED)) {
          mixins.add((String) a.values.get(a.values.indexOf("mixin") + 1));
        }
      }
    }
    if (!mixins.isEmpty()) {
      System.out.println("[loader] mixins applied to " + name + ": " + String.join(", ", mixins));
    }
  }

  /** The class file from this loader's own class path, or null. */
  byte[] readClass(String name) {
    URL url = findResource(name.replace('.', '/') + ".class");
    if (url == null) {
      return null;
    }
    try (InputStream in = url.openStream()) {
      return in.readAllBytes();
    } catch (IOException e) {
      throw new IllegalStateException("cannot read " + url, e);
    }
  }

  /** Own class path only: it repeats the parent's, so the parent's copies would be duplicates. */
  @Override
  public Enumeration<URL> getResources(String name) throws IOException {
    return findResources(name);
  }
}
