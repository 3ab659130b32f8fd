package ca.peldevio.splashscreen;

import java.lang.reflect.Method;

/**
 * Brug tussen de getransformeerde class {@code FabricLoaderImpl} en
 * {@link LoaderProgress}.
 *
 * {@link LoaderProgress} wordt via de context-classloader (of anders de
 * eigen classloader) opgezocht en via java.lang.reflect.Method.invoke()
 * aangeroepen. Fouten worden alleen gelogd.
 */
public final class Bridge {

    private Bridge() {}

    public static void phaseStart(String key, int total) {
        invoke("onEntrypointPhaseStart", new Class<?>[]{ String.class, int.class }, key, total);
    }

    public static void processed(String key) {
        invoke("onEntrypointProcessed", new Class<?>[]{ String.class }, key);
    }

    /**
     * LoaderProgress is looked up by name on every call, so the call reaches the copy visible to
     * the calling thread's loader. If there is no context loader, Bridge's own loader is used.
     */
    private static void invoke(String method, Class<?>[] types, Object... args) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = Bridge.class.getClassLoader();
            Class<?> c = Class.forName("ca.peldevio.splashscreen.LoaderProgress", true, cl);
            Method m = c.getDeclaredMethod(method, types);
            m.invoke(null, args);
        } catch (Throwable t) {
            System.out.println("[Splashscreen] Bridge " + method + " failed: " + t);
        }
    }
}
