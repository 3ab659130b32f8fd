// Stand-in for Fabric Loader's LanguageAdapterException: a language adapter could not create an entrypoint.
package net.fabricmc.loader.api;

public class LanguageAdapterException extends Exception {
    public LanguageAdapterException(String message) {
        super(message);
    }
}
