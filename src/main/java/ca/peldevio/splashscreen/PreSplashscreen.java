package ca.peldevio.splashscreen;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

// preLaunch entrypoint: shows the splash window (background image plus progress bar) before the game starts loading,
// then marks the UI ready and starts the poller in Splashscreen, which updates and later closes it.
public class PreSplashscreen implements PreLaunchEntrypoint {
    /** The splash window; Splashscreen disposes it and sets it back to null. */
    public static volatile JWindow frame;
    public static volatile ProgressBarPanel progressBar;

    @Override
    public void onPreLaunch() {
        SwingUtilities.invokeLater(() -> {
            try {
                final BufferedImage background = ImageIO.read(
                        PreSplashscreen.class.getResource("/assets/splashscreen/background.png"));
                final ProgressBarPanel panel = new ProgressBarPanel();
                panel.setBackgroundImage(background);

                // Sized to the background image, centered on the screen.
                final JWindow window = new JWindow();
                window.setContentPane(panel);
                window.setSize(background.getWidth(), background.getHeight());
                window.setLocationRelativeTo(null);
                window.setAlwaysOnTop(true);
                progressBar = panel;
                frame = window;
                window.setVisible(true);

                LoaderProgress.setUiReady(true);
                Splashscreen.startPoller();
            } catch (Throwable t) {
                System.out.println("[Splashscreen] splash window failed: " + t);
            }
        });
    }
}
