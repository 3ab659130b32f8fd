/*
 * Drives the progress counters by reflection on a copy of LoaderProgress loaded anew for each
 * test, so no counts carry from one test into the next. The checks trace how main (0.40), client
 * (0.25) and the resource reload (0.35) add up to 1, and the rules for unknown, empty, early and
 * overcounted phases.
 */
package ca.peldevio.splashscreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** LoaderProgress keeps its state in statics, so each test reads a fresh copy of the class. */
class LoaderProgressTest {
    private Class<?> progress;

    @BeforeEach
    void freshCopy() throws Exception {
        URL classes = LoaderProgress.class.getProtectionDomain().getCodeSource().getLocation();
        progress = new URLClassLoader(new URL[] { classes }, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only LoaderProgress is defined anew from the compiled classes; every other name
                // goes to the parent as usual.
                if (!name.equals(LoaderProgress.class.getName())) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    // Reuses a copy this loader already defined, since defining the same class
                    // twice in one loader throws LinkageError.
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        }.loadClass(LoaderProgress.class.getName());
    }

    private Object call(String method, Object... args) throws Exception {
        // Takes the first public method with that name and argument count; invoke unboxes the
        // arguments, and the null receiver works because the methods are static.
        for (Method m : progress.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(null, args);
        }
        throw new NoSuchMethodException(method);
    }

    private float overall() throws Exception {
        return (float) call("getOverallProgress");
    }

    @Test
    void eachPhaseCountsWithItsShareOnceThePhaseBeforeItHasFinished() throws Exception {
        call("onEntrypointPhaseStart", "main", 2);
        call("onEntrypointPhaseStart", "client", 4);
        call("onEntrypointProcessed", "client");
        call("setReloadMonitorValues", 4, 3, 4);
        call("onEntrypointProcessed", "main");
        // Client and reload counts wait until main has finished: only main's 1 of 2 shows, 0.40 /
        // 2 = 0.20.
        assertEquals(0.20f, overall(), 1e-6f);

        call("onEntrypointProcessed", "main");
        // Main adds its full 0.40 and the client count made earlier now shows: 1 of 4 gives 0.25 /
        // 4.
        assertEquals(0.40f + 0.25f / 4, overall(), 1e-6f);

        for (int i = 0; i < 3; i++) call("onEntrypointProcessed", "client");
        // With client at 4 of 4 the reload's 3 of 4 shows: 0.65 + 0.35 * 0.75 = 0.9125.
        assertEquals(0.65f + 0.35f * 3 / 4, overall(), 1e-6f);
    }

    @Test
    void emptyAndUnknownPhasesAndCompletionNeedingTheReload() throws Exception {
        call("onEntrypointPhaseStart", "preLaunch", 5);
        // preLaunch is not a tracked phase, so the bar stays at 0.
        call("onEntrypointProcessed", "preLaunch");
        assertEquals(0f, overall());

        call("onEntrypointPhaseStart", "main", 0);
        call("onEntrypointPhaseStart", "client", 0);
        // A phase with no entrypoints counts as finished at once, so main and client give their
        // full 0.65.
        assertEquals(0.65f, overall(), 1e-6f);
        assertFalse((boolean) call("isComplete"));
        call("setReloadDone", true);
        assertTrue((boolean) call("isComplete"));
    }

    @Test
    void earlyCountsAreDroppedTotalsOnlyGrowAndDoneStaysWithinTotal() throws Exception {
        call("onEntrypointProcessed", "main");
        call("onEntrypointPhaseStart", "main", 4);
        // The count made before main started was dropped.
        assertEquals(0f, overall());

        // A smaller total is ignored and done stops at the total of 4; raising the total to 8 then
        // halves main's share: 0.40 * 4 / 8 = 0.20.
        call("onEntrypointPhaseStart", "main", 2);
        for (int i = 0; i < 6; i++) call("onEntrypointProcessed", "main");
        call("onEntrypointPhaseStart", "main", 8);
        assertEquals(0.40f * 4 / 8, overall(), 1e-6f);
    }
}
