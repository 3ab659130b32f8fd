/*
 * Checks that the adapter, given a null mod and the value bootstrap, returns a PreLaunchEntrypoint
 * whose onPreLaunch does nothing, and throws LanguageAdapterException when asked for any other
 * type.
 */
package ca.peldevio.splashscreen;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.LanguageAdapterException;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

class PreLaunchBootstrapTest {
    @Test
    void createsANoOpPreLaunchEntrypointAndRefusesEveryOtherType() throws Exception {
        PreLaunchBootstrap adapter = new PreLaunchBootstrap();
        adapter.create(null, "bootstrap", PreLaunchEntrypoint.class).onPreLaunch();
        assertThrows(LanguageAdapterException.class, () -> adapter.create(null, "bootstrap", ModInitializer.class));
    }
}
