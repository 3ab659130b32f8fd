package ca.peldevio.splashscreen;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.fabricmc.api.ModInitializer;

// Polls LoaderProgress on the EDT, drives the progress bar, and closes the splashscreen window (restoring the
// Minecraft window) once the main menu has been reached.
public class Splashscreen implements ModInitializer {
    private static final int POLL_INTERVAL_MS = 100;
    private static final long HOLD_AT_100_MS = 200L; // hold with the bar at 100% before closing
    private static final long SAFETY_CLOSE_AFTER_COMPLETE_MS = 60_000L; // after the reload completes, force close if
                                                                        // the main menu was never detected
    private static final long EXPAND_DURATION_MS = 1000L; // duration of the expand animation
    private static final long HOLD_AT_FULLSCREEN_MS = 100L;

    /**
     * Only read and written inside the synchronized startPoller, so the timer is created at most
     * once.
     */
    private static boolean timerStarted = false;
    /**
     * Volatile because requestCloseIfComplete may set it from any thread; every close path checks
     * it first so closeSplash runs once.
     */
    private static volatile boolean closeRequested = false;
    /**
     * doneSince, menuReachedTime and uiCopyLogged are only touched from the timer listener, which
     * Swing runs on the EDT.
     */
    private static long doneSince = -1L;
    private static long menuReachedTime = 0L;
    private static boolean uiCopyLogged = false;

    // Animation state:
    // 0 = normal splash (progress updates)
    // 1 = expand animation in progress
    // 2 = closed
    private static volatile int animState = 0;

    @Override
    public void onInitialize() {
        startPoller();
    }

    public static synchronized void startPoller() {
        if (timerStarted) {
            return;
        }
        timerStarted = true;
        SwingUtilities.invokeLater(() -> {
            try {
                final Timer timer = new Timer(POLL_INTERVAL_MS, null);
                final PrintWriter diag = openDiag();
                if (diag != null) {
                    diag.println("[Splashscreen] EDT-TIMER STARTED t=" + System.currentTimeMillis());
                    diag.close();
                }

                timer.addActionListener(e -> {
                    // Ensure Minecraft window is hidden as long as splash is active
                    MinecraftWindow.hideIfNotShown();

                    // Once the expand animation has finished and restored MC, close and stop polling.
                    if (animState == 2) {
                        // Skipped if requestCloseIfComplete or an earlier tick has already closed.
                        if (!closeRequested) {
                            closeRequested = true;
                            closeSplash();
                        }
                        timer.stop();
                        return;
                    }

                    // animState == 0: once the main menu is reached, start the expand animation as soon as the
                    // fade is done. Safety net: after 2s without fade-done, start the animation anyway instead of
                    // hanging on the splash indefinitely.
                    if (animState == 0 && !closeRequested && LoaderProgress.isMainMenuReached()) {
                        // The first tick that sees the menu without the fade only records
                        // menuReachedTime, so the 2000 ms fallback is measured from that tick.
                        if (LoaderProgress.isFadeDone()
                                || (menuReachedTime != 0L && System.currentTimeMillis() - menuReachedTime >= 2000L)) {
                            animState = 1;
                            startExpandAnimation();
                        } else if (menuReachedTime == 0L) {
                            menuReachedTime = System.currentTimeMillis();
                        }
                    }

                    // While animating, stop updating progress.
                    if (animState == 1) {
                        return;
                    }

                    if (!uiCopyLogged) {
                        uiCopyLogged = true;
                        System.out.println("[Splashscreen] UI reads LoaderProgress copy=" + LoaderProgress.copyId());
                    }
                    final boolean mainMenuReached = LoaderProgress.isMainMenuReached();
                    if (mainMenuReached) {
                        // Menu reached: pin bar at 100% and, once the fade is done, close after HOLD_AT_100_MS.
                        if (PreSplashscreen.progressBar != null) {
                            PreSplashscreen.progressBar.setProgress(1f);
                        }
                        if (!LoaderProgress.isFadeDone()) {
                            // Reset so the hold counts only continuous fade-done time.
                            doneSince = -1L;
                        } else {
                            // The first qualifying tick only stamps the time, so closing happens
                            // on a later tick, at least HOLD_AT_100_MS after the stamp.
                            if (doneSince < 0) {
                                doneSince = System.currentTimeMillis();
                            }
                            else if (!closeRequested
                                    && System.currentTimeMillis() - doneSince >= HOLD_AT_100_MS) {
                                closeRequested = true;
                                closeSplash();
                                timer.stop();
                            }
                        }
                    } else {
                        // Main menu not yet reached: track the overall progress.
                        final float overallProgress = LoaderProgress.getOverallProgress();
                        final boolean reloadFinished = LoaderProgress.isComplete();

                        // bar tracking
                        if (PreSplashscreen.progressBar != null) {
                            PreSplashscreen.progressBar.setProgress(overallProgress);
                        }
                        // Reset the "done" timer whenever we're not in the done state, so a stale doneSince can't
                        // trigger the emergency close below while the reload is still running.
                        if (!reloadFinished) {
                            // doneSince is shared with the menu branch; -1 means "not started".
                            doneSince = -1L;
                        }
                        else {
                            // Reload complete; start the emergency-close timer if we haven't already.
                            if (doneSince < 0) {
                                doneSince = System.currentTimeMillis();
                            }
                            else if (!closeRequested && System.currentTimeMillis() - doneSince >= SAFETY_CLOSE_AFTER_COMPLETE_MS) {
                                // reload done but main menu was never detected
                                System.out.println(
                                        "[Splashscreen] Emergency: reload finished but main menu never detected, closing splash");
                                closeRequested = true;
                                closeSplash();
                                timer.stop();
                            }
                        }
                    }
                });
                timer.start();
            } catch (Throwable t) {
                System.out.println("[Splashscreen] poller error: " + t);
            }
        });
    }

    public static void requestCloseIfComplete() {
        if (closeRequested) {
            return;
        }
        // Set before the delay so the poller will not start its own close meanwhile.
        closeRequested = true;

        // Schedule close off-EDT after a short delay.
        Thread closer = new Thread(() -> {
            try {
                Thread.sleep(HOLD_AT_100_MS);
            } catch (InterruptedException ignored) {
            }
            // closeSplash touches Swing windows, so it is handed to the EDT.
            SwingUtilities.invokeLater(Splashscreen::closeSplash);
        }, "splashscreen-close");
        closer.start();
    }

    // Grows a black window from a small centered rectangle to the full screen, then reveals Minecraft.
    private static void startExpandAnimation() {
        // Dispose the original PreSplashscreen frame immediately so nothing else can paint on it.
        if (PreSplashscreen.frame != null) {
            PreSplashscreen.frame.setAlwaysOnTop(false);
            PreSplashscreen.frame.setVisible(false);
            PreSplashscreen.frame.dispose();
            PreSplashscreen.frame = null;
        }

        try {
            // Bounds of the default screen device.
            final Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice().getDefaultConfiguration().getBounds();
            final int sw = screen.width;
            final int sh = screen.height;
            // For 1920x1080: 80 * 0.5625 = 45, so the shape starts at 80x45 at (920, 517).
            final float startHeight = 80f * ((float) sh / sw); // start height: 80px wide with the screen's aspect ratio

            final int cx = sw / 2;
            final int cy = sh / 2;

            // Create a fresh opaque window for the animation
            final JWindow anim = new JWindow();
            anim.setBackground(Color.BLACK);
            final JPanel animPanel = new JPanel();
            animPanel.setOpaque(true);
            animPanel.setBackground(Color.BLACK);
            anim.setContentPane(animPanel);
            anim.setBounds(screen);
            anim.setAlwaysOnTop(true);
            // Any exception here, including an unsupported window shape, lands in the outer catch,
            // which sets animState 2 so the next poll tick closes the splash.
            anim.setShape(new Rectangle(cx - 40, cy - (int) (startHeight / 2f), 80, (int) startHeight));
            anim.setVisible(true);
            System.out.println("[Splashscreen] expand animation: black canvas (platform-independent)");

            final long animStart = System.currentTimeMillis();
            final Timer animTimer = new Timer(16, null); // ~60fps

            animTimer.addActionListener(ae -> {
                try {
                    final float elapsed = System.currentTimeMillis() - animStart;
                    final float raw = Math.min(1.0f, elapsed / EXPAND_DURATION_MS);
                    // Exponential ease-out: fast start, gentle settle into full screen.
                    final float eased = raw >= 1.0f ? 1.0f : (1.0f - (float) Math.pow(2.0, -10.0 * raw));

                    // Rect anchored to screen center, interpolating from the start size to the full screen.
                    final int w = Math.max(1, Math.round(80 + (sw - 80) * eased));
                    final int h = Math.max(1, Math.round(startHeight + (sh - startHeight) * eased));
                    anim.setShape(new Rectangle(cx - w / 2, cy - h / 2, w, h));

                    if (raw >= 1.0f) {
                        animTimer.stop();

                        // Expansion finished: show Minecraft, then tear down the black canvas after a brief pause.
                        MinecraftWindow.show();
                        // The next poll tick sees state 2 and runs closeSplash, which also clears
                        // the UI-ready flag.
                        animState = 2;
                        // The black window stays up for 100 ms after Minecraft is shown, then is
                        // disposed once.
                        final Timer cleanup = new Timer((int) HOLD_AT_FULLSCREEN_MS, null);
                        cleanup.addActionListener(ce -> {
                            cleanup.stop();
                            anim.setAlwaysOnTop(false);
                            anim.setVisible(false);
                            anim.dispose();
                        });
                        cleanup.setRepeats(false);
                        cleanup.start();
                    }
                } catch (Throwable t) {
                    animTimer.stop();
                    // A failing tick stops the animation and hands the close to the poller.
                    animState = 2;
                }
            });

            animTimer.start();
        } catch (Throwable t) {
            System.out.println("[Splashscreen] expand animation error: " + t);
            animState = 2;
        }
    }

    private static PrintWriter openDiag() {
        try {
            // Appends to splashscreen-diag/diag.log under user.dir, creating the directory. It
            // returns null on failure and the caller then skips logging.
            Path diagDir = Paths.get(System.getProperty("user.dir"), "splashscreen-diag");
            return new PrintWriter(
                    new FileWriter(Files.createDirectories(diagDir).resolve("diag.log").toFile(), true));
        } catch (Exception e) {
            System.out.println("[Splashscreen] cannot open diag file: " + e);
            return null;
        }
    }

    /**
     * Must run on the EDT. It can be called again after the frame is gone, since the null check
     * then skips disposal.
     */
    private static void closeSplash() {
        // Restore the Minecraft window
        MinecraftWindow.show();

        // Dispose splash window
        if (PreSplashscreen.frame != null) {
            PreSplashscreen.frame.setAlwaysOnTop(false);
            PreSplashscreen.frame.setVisible(false);
            PreSplashscreen.frame.dispose();
            PreSplashscreen.frame = null;
        }

        // Mark the UI as no longer ready
        LoaderProgress.setUiReady(false);
    }
}
