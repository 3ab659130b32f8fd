package testmod;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.JWindow;
import javax.swing.Timer;

import ca.peldevio.splashscreen.LoaderProgress;
import ca.peldevio.splashscreen.PreSplashscreen;
import ca.peldevio.splashscreen.Splashscreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

// Test data for JobsTest: a second mod beside the splashscreen in mods/, listed twice as "main" entrypoint and once as
// "client" entrypoint. The client one watches, on the EDT where the splash lives, what a player would see and logs it;
// with -Dtestmod.requestClose=true it calls Splashscreen.requestCloseIfComplete() once the start-up is complete.
public class TestMod implements ModInitializer, ClientModInitializer {
    private static boolean splashSeen;
    private static boolean fadeDone;
    private static long requestedAt;
    private static float bar = -1f;

    @Override
    public void onInitialize() {
        System.out.println("[testmod] main entrypoint");
    }

    @Override
    public void onInitializeClient() {
        new Timer(20, TestMod::watch).start();
    }

    private static void watch(ActionEvent tick) {
        JWindow splash = PreSplashscreen.frame;
        if (!splashSeen && splash != null && splash.isShowing()) {
            splashSeen = true;
            System.out.println("[testmod] splash shown " + splash.getBounds() + " on screen "
                    + Toolkit.getDefaultToolkit().getScreenSize());
        }
        if (splashSeen && !LoaderProgress.isUiReady() && Arrays.stream(Window.getWindows()).noneMatch(Window::isShowing)) {
            System.out.println("[testmod] splash closed"
                    + (requestedAt > 0 ? " " + (System.currentTimeMillis() - requestedAt) + " ms after the request" : ""));
            ((Timer) tick.getSource()).stop();
            return;
        }
        if (PreSplashscreen.progressBar != null && PreSplashscreen.progressBar.getProgress() != bar) {
            System.out.println("[testmod] bar=" + (bar = PreSplashscreen.progressBar.getProgress()));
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
    }
}
