// Stand-in launch for the stand-in Fabric Loader and Minecraft client. Run with the game dir as working directory: finds
// the mods in mods/, starts Mixin, creates the game class loader, instantiates the mods' language adapters, invokes the
// "preLaunch" entrypoints, then starts the game client (class_310) through the game class loader.
package net.fabricmc.loader.impl.launch;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public final class Launch {
    private Launch() {}

    public static void main(String[] args) throws Throwable {
        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        List<Path> mods = loader.loadMods(Path.of("mods"));
        LaunchMixinService.gameLoader = new GameClassLoader(gameClassPath(mods), Launch.class.getClassLoader());

        MixinBootstrap.init();
        loader.getMixinConfigs().forEach(Mixins::addConfiguration);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        LaunchMixinService.enterDefaultPhase();

        Thread.currentThread().setContextClassLoader(LaunchMixinService.gameLoader);
        loader.createLanguageAdapters();
        loader.invokeEntrypoints("preLaunch", PreLaunchEntrypoint.class, PreLaunchEntrypoint::onPreLaunch);
        Class.forName("net.minecraft.class_310", true, LaunchMixinService.gameLoader)
                .getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /** The mods' jars, this stand-in jar (for net.minecraft.*) and the LWJGL jars of the system class path. */
    private static URL[] gameClassPath(List<Path> mods) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (Path jar : mods) urls.add(jar.toUri().toURL());
        urls.add(Launch.class.getProtectionDomain().getCodeSource().getLocation());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (Path.of(entry).getFileName().toString().startsWith("lwjgl")) urls.add(Path.of(entry).toUri().toURL());
        }
        return urls.toArray(new URL[0]);
    }
}
