// Stand-in launch: the game class loader. Child-first over the mods, the stand-in jar (for net.minecraft.*) and LWJGL;
// the JDK, the loader, Mixin, ASM and com.google come from its parent. Every class it defines goes through the Mixin
// transformer, and it defines Mixin's synthetic classes.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

final class GameClassLoader extends URLClassLoader {
    private static final List<String> PARENT_FIRST = List.of("java.", "javax.", "jdk.", "sun.", "net.fabricmc.",
            "org.spongepowered.", "org.objectweb.", "com.google.");

    static {
        registerAsParallelCapable();
    }

    GameClassLoader(URL[] urls, ClassLoader parent) {
        super("game", urls, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.startsWith("org.spongepowered.asm.synthetic.") && PARENT_FIRST.stream().anyMatch(name::startsWith)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            byte[] bytes = LaunchMixinService.transformer.transformClassBytes(name, name, readClass(name, true));
            if (bytes == null) throw new ClassNotFoundException(name);
            return defineClass(name, bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    /** The untransformed bytes of a class from this loader's own path (or else through its parent), or null. */
    byte[] readClass(String name, boolean ownPathOnly) throws IOException {
        String path = name.replace('.', '/') + ".class";
        URL url = findResource(path);
        if (url == null && !ownPathOnly) url = getResource(path);
        if (url == null) return null;
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }
}
