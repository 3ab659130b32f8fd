// Stand-in for Fabric Loader's ModInitializer, written from the mod's use: the type of a "main" entrypoint.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
