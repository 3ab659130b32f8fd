/*
 * Adds this mod's own jar to the system classpath and starts LoaderInstrumenter when the class is
 * first loaded, so classes defined by the system loader, such as a patched loader calling Bridge,
 * can resolve this mod's classes. Failures are printed and do not stop loading. As a language
 * adapter it supplies only an empty pre-launch entrypoint.
 */
package ca.peldevio.splashscreen;

import java.net.URL;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.LanguageAdapter;
import net.fabricmc.loader.api.LanguageAdapterException;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.lenni0451.reflect.ClassLoaders;

/**
 * Voegt bij het laden van deze klasse het eigen mod-jar toe aan de
 * system-classloader via ClassLoaders.addToSystemClassPath(...) en start
 * daarna {@link LoaderInstrumenter}. Als LanguageAdapter levert hij alleen
 * een lege {@link PreLaunchEntrypoint}.
 */
public final class PreLaunchBootstrap implements LanguageAdapter {

    static {
        try {
            // Must run before init so the classes the patch calls are visible once the transformer
            // is active.
            addOwnJarToSystemClassPath();
            LoaderInstrumenter.init();
        } catch (Throwable t) {
            System.out.println("[Splashscreen] early instrumentation failed: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    private static void addOwnJarToSystemClassPath() throws Exception {
        ModContainer self = FabricLoader.getInstance().getModContainer("splashscreen")
                .orElseThrow(() -> new IllegalStateException("own mod 'splashscreen' not found"));
        // Only the first root path is added, on the assumption that it is the mod jar.
        Path ownJar = self.getRootPaths().get(0);
        URL ownUrl = ownJar.toUri().toURL();
        ClassLoaders.addToSystemClassPath(ownUrl);
        System.out.println("[Splashscreen] own mod jar added to system classpath: " + ownUrl);
    }

    @Override
    public <T> T create(ModContainer mod, String value, Class<T> type) throws LanguageAdapterException {
        // Any other requested type fails with LanguageAdapterException; the returned entrypoint
        // does nothing, since the work happens in the static block.
        if (type == PreLaunchEntrypoint.class) {
            return type.cast((PreLaunchEntrypoint) () -> {});
        }
        throw new LanguageAdapterException("Only PreLaunchEntrypoint is supported (" + value + ")");
    }
}
