// Stand-in for Fabric Loader's FabricLoaderImpl, written from what the mod and the stand-in launch call: it reads each
// mod's fabric.mod.json, creates entrypoints through the language adapter they name (by default the class's no-arg
// constructor) and invokes them. invokeEntrypoints keeps the shape that the mod's LoaderInstrumenter patches: key as
// first parameter, the result of getEntrypointContainers stored straight into a local, and each accept in its own
// try/catch, the failures thrown after the loop.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.LanguageAdapter;
import net.fabricmc.loader.api.ModContainer;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private final Map<String, LanguageAdapter> adapters = new HashMap<>();

    /** A loaded mod: the root of its jar and its fabric.mod.json. */
    private record Mod(Path root, JsonObject meta) implements ModContainer {
        @Override
        public List<Path> getRootPaths() {
            return List.of(root);
        }
    }

    private FabricLoaderImpl() {}

    /** Reads fabric.mod.json at the root of each jar in the folder, in name order; returns the jars. */
    public List<Path> loadMods(Path folder) throws IOException {
        List<Path> found;
        try (Stream<Path> jars = Files.list(folder)) {
            found = jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
        }
        for (Path jar : found) {
            Path root = FileSystems.newFileSystem(jar).getPath("/");
            JsonObject meta = JsonParser.parseString(Files.readString(root.resolve("fabric.mod.json"))).getAsJsonObject();
            mods.put(meta.get("id").getAsString(), new Mod(root, meta));
            System.out.println("[FabricLoader] found mod " + meta.get("id").getAsString() + " in " + jar);
        }
        return found;
    }

    public List<String> getMixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (Mod mod : mods.values()) {
            if (mod.meta.has("mixins")) mod.meta.getAsJsonArray("mixins").forEach(c -> configs.add(c.getAsString()));
        }
        return configs;
    }

    /** Instantiates the language adapters that the mods declare, through the context class loader. */
    public void createLanguageAdapters() throws ReflectiveOperationException {
        for (Mod mod : mods.values()) {
            JsonObject declared = mod.meta.getAsJsonObject("languageAdapters");
            if (declared == null) continue;
            for (Map.Entry<String, JsonElement> adapter : declared.entrySet()) {
                adapters.put(adapter.getKey(), (LanguageAdapter) loadClass(adapter.getValue().getAsString())
                        .getDeclaredConstructor().newInstance());
            }
        }
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** Creates the entrypoints that the mods list under key, in mod order. */
    public <T> List<T> getEntrypointContainers(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (Mod mod : mods.values()) {
            JsonObject lists = mod.meta.getAsJsonObject("entrypoints");
            if (lists == null || !lists.has(key)) continue;
            for (JsonElement entry : lists.getAsJsonArray(key)) {
                JsonObject named = entry.isJsonObject() ? entry.getAsJsonObject() : null;
                String value = named != null ? named.get("value").getAsString() : entry.getAsString();
                try {
                    entrypoints.add(named != null && named.has("adapter")
                            ? adapters.get(named.get("adapter").getAsString()).create(mod, value, type)
                            : type.cast(loadClass(value).getDeclaredConstructor().newInstance()));
                } catch (Exception e) {
                    throw new RuntimeException("Could not create " + key + " entrypoint " + value, e);
                }
            }
        }
        return entrypoints;
    }

    public <T> void invokeEntrypoints(String key, Class<T> type, Consumer<? super T> invoker) {
        List<T> entrypoints = getEntrypointContainers(key, type);
        RuntimeException failure = null;
        for (T entrypoint : entrypoints) {
            try {
                invoker.accept(entrypoint);
            } catch (Throwable t) {
                if (failure == null) failure = new RuntimeException("Could not execute entrypoint stage '" + key + "'", t);
                else failure.addSuppressed(t);
            }
        }
        if (failure != null) throw failure;
    }

    private static Class<?> loadClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
    }
}
