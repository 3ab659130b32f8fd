/*
 * Checks that the patched loader counts only the main entrypoints that finished, while a failing
 * one still makes invokeEntrypoints throw. The jar holds only fabric.mod.json listing Runs, Fails,
 * Runs by class name, and the mods are read before LoaderInstrumenter.init patches the loader.
 */
package ca.peldevio.splashscreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

class LoaderInstrumenterTest {
    public static class Runs implements ModInitializer {
        @Override
        public void onInitialize() {}
    }

    public static class Fails implements ModInitializer {
        @Override
        public void onInitialize() {
            throw new IllegalStateException("entrypoint fails");
        }
    }

    @Test
    void patchedLoaderCountsTheEntrypointsThatRanAndStillThrowsTheFailure(@TempDir Path mods) throws Exception {
        String runs = Runs.class.getName(), fails = Fails.class.getName();
        JobsTest.pack(Files.createDirectories(mods).resolve("counted.jar"), "{\"id\":\"counted\",\"entrypoints\":"
                + "{\"main\":[\"" + runs + "\",\"" + fails + "\",\"" + runs + "\"]}}");
        FabricLoaderImpl.INSTANCE.loadMods(mods);

        LoaderInstrumenter.init();
        assertTrue(LoaderInstrumenter.isActive());
        // The loader keeps the failure and throws it after the loop, so the second Runs still
        // runs.
        assertThrows(RuntimeException.class, () -> FabricLoaderImpl.INSTANCE.invokeEntrypoints("main",
                ModInitializer.class, ModInitializer::onInitialize));
        // Two of the three main entrypoints ran, and main carries 0.40 of the bar: 0.40 * 2 / 3 ≈
        // 0.267.
        assertEquals(0.40f * 2 / 3, LoaderProgress.getOverallProgress(), 1e-6f);
    }
}
