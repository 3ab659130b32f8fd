package testmod;

import java.awt.Toolkit;
import java.awt.Window;
import java.util.Arrays;

import ca.peldevio.splashscreen.LoaderProgress;
import ca.peldevio.splashscreen.PreSplashscreen;
import ca.peldevio.splashscreen.ProgressBarPanel;
import ca.peldevio.splashscreen.Splashscreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

// Test data for JobsTest: a second mod beside the splashscreen in mods/, listed twice as "main" entrypoint and once as
// "client" entrypoint. The client one watches what a player would see and logs it; with -Dtestmod.requestClose=true
// it calls Splashscreen.requestCloseIfComplete() once the start-up is complete.
public class TestMod implements ModInitializer, ClientModInitializer {
    @Override
    public void onInitialize() {
        System.out.println("[testmod] main entrypoint");
    }

    @Override
    public void onInitializeClient() {
        Thread watcher = new Thread(TestMod::watch, "testmod-watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    private static void watch() {
        boolean splashSeen = false;
        boolean fadeDone = false;
        long requestedAt = 0L;
        float bar = -1f;
        try {
            while (true) {
                Window showing = Arrays.stream(Window.getWindows()).filter(Window::isShowing).findFirst().orElse(null);
                if (showing != null && !splashSeen) {
                    splashSeen = true;
                    System.out.println("[testmod] splash shown " + showing.getBounds() + " on screen "
                            + Toolkit.getDefaultToolkit().getScreenSize());
                }
                if (splashSeen && showing == null && !LoaderProgress.isUiReady()) {
                    System.out.println("[testmod] splash closed"
                            + (requestedAt > 0 ? " " + (System.currentTimeMillis() - requestedAt) + " ms after the request" : ""));
                    return;
                }
                ProgressBarPanel panel = PreSplashscreen.progressBar;
                if (panel != null && panel.getProgress() != bar) {
                    System.out.println("[testmod] bar=" + (bar = panel.getProgress()));
                }
                if (!fadeDone && LoaderProgress.isFadeDone()) {
                    fadeDone = true;
                    System.out.println("[testmod] fade done");
                }
                if (requestedAt == 0L && Boolean.getBoolean("testmod.requestClose") && LoaderProgress.isComplete()) {
                    requestedAt = System.currentTimeMillis();
                    System.out.println("[testmod] requestCloseIfComplete");
                    Splashscreen.requestCloseIfComplete();
                }
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
