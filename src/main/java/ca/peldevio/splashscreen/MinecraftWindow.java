package ca.peldevio.splashscreen;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;

/**
 * GLFW access to the Minecraft window: hides it off-screen and later shows it
 * again, either fullscreen or at its original windowed position and size.
 */
public final class MinecraftWindow {

    /**
     * 0 means markHidden never ran, and then show and hideIfNotShown do nothing.
     */
    private static volatile long handle = 0L;
    private static volatile boolean hidden = false;
    private static volatile boolean shown  = false;

    // Original windowed position/size (captured before the off-screen move).
    private static volatile int origX = 0, origY = 0, origW = 0, origH = 0;

    private MinecraftWindow() {}

    /** Records the window handle, saves its position and size and moves it off-screen. */
    public static void markHidden(long glfwWindowHandle) {
        // State is recorded before any GLFW call.
        handle = glfwWindowHandle;
        hidden = true;
        int[] x = new int[1], y = new int[1];
        int[] w = new int[1], h = new int[1];
        // Position and size are read before the move so that show can restore the windowed
        // geometry.
        GLFW.glfwGetWindowPos(glfwWindowHandle, x, y);
        GLFW.glfwGetWindowSize(glfwWindowHandle, w, h);
        origX = x[0]; origY = y[0]; origW = w[0]; origH = h[0];
        // Move the window off-screen and shrink it to 1x1.
        GLFW.glfwSetWindowPos(glfwWindowHandle, -32000, -32000);
        GLFW.glfwSetWindowSize(glfwWindowHandle, 1, 1);
        System.out.println("[Splashscreen] MC window moved off-screen (orig " + origW + "x" + origH
                + "@" + origX + "," + origY + ", handle=" + handle + ")");
    }

    /**
     * Shows the Minecraft window once: fullscreen on the primary monitor if
     * options.txt contains fullscreen:true, otherwise at the original windowed
     * position and size.
     */
    public static void show() {
        // Runs at most once, and only after markHidden. shown blocks every later call.
        if (!hidden || shown || handle == 0L) return;
        if (isFullscreenDesired()) {
            long monitor = GLFW.glfwGetPrimaryMonitor();
            GLFWVidMode vid = GLFW.glfwGetVideoMode(monitor);
            // The fullscreen size is the primary monitor's current video mode.
            int w = vid.width();
            int h = vid.height();
            // On X11 the window is first mapped at its final size before the
            // switch to fullscreen.
            if (GLFW.glfwGetPlatform() == GLFW.GLFW_PLATFORM_X11) {
                GLFW.glfwSetWindowPos(handle, 0, 0);
                GLFW.glfwSetWindowSize(handle, w, h);
                GLFW.glfwShowWindow(handle);    // put on screen while still windowed
                // Restores the interrupt status so callers can still see it.
                try { Thread.sleep(50); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); } // let map settle
                // Safety check: if the size was not applied, set it again.
                try {
                    int[] cw = new int[1], ch = new int[1];
                    GLFW.glfwGetWindowSize(handle, cw, ch);
                    // The size is re-applied once only and not checked again.
                    if (cw[0] != w || ch[0] != h) {
                        GLFW.glfwSetWindowSize(handle, w, h);
                        System.out.println("[Splashscreen] size check: was " + cw[0] + "x" + ch[0]
                            + ", re-applied " + w + "x" + h);
                    }
                } catch (Throwable t) {
                    System.out.println("[Splashscreen] size check failed: " + t);
                }
                System.out.println("[Splashscreen] X11 path: window mapped at " + w + "x" + h + " before fullscreen switch");
            }
            // The window is placed at 0,0 on the primary monitor with the mode's refresh rate.
            GLFW.glfwSetWindowMonitor(handle, monitor, 0, 0, w, h, vid.refreshRate());
            shown = true;
            System.out.println("[Splashscreen] MC window restored to fullscreen (" + w + "x" + h
                + ") and shown (handle=" + handle + ")");
        } else {
            GLFW.glfwSetWindowPos(handle, origX, origY);
            GLFW.glfwSetWindowSize(handle, origW, origH);
            GLFW.glfwShowWindow(handle);
            shown = true;
            System.out.println("[Splashscreen] MC window restored and shown (handle=" + handle
                + "): " + origW + "x" + origH + "@" + origX + "," + origY);
        }
    }

    /** Reads options.txt to check if the user wants fullscreen. */
    private static boolean isFullscreenDesired() {
        try {
            // options.txt is resolved against the working directory, and the first fullscreen:
            // line decides. Only the exact trimmed value "true" counts. A missing file or line, or
            // any read error, means windowed.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("user.dir"), "options.txt"))) {
                if (line.startsWith("fullscreen:")) {
                    return "true".equals(line.substring("fullscreen:".length()).trim());
                }
            }
        } catch (Throwable t) {
            System.out.println("[Splashscreen] options.txt unreadable: " + t);
        }
        return false;
    }

    /** Hides the window if it was marked hidden and has not been shown yet. */
    public static void hideIfNotShown() {
        // Same guard as show, so a window that has been shown is never hidden again.
        if (!hidden || shown || handle == 0L) return;
        GLFW.glfwHideWindow(handle);
    }
}
