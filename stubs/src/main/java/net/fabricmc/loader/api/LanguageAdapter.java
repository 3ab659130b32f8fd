// Stand-in for Fabric Loader's LanguageAdapter: creates a mod's entrypoints that name it in fabric.mod.json.
package net.fabricmc.loader.api;

public interface LanguageAdapter {
    <T> T create(ModContainer mod, String value, Class<T> type) throws LanguageAdapterException;
}
