// Stand-in for Minecraft's class_310, the game client, started by the stand-in launch through the game class loader.
// It invokes the "main", then the "client" entrypoints, creates the window, runs the resource reload under the loading
// overlay, then opens the title screen and renders a frame at a time (the overlay if there is one, else the screen)
// until the window is closed. Settings: -Dstandin.titleScreen=progress opens a class_424 as title screen;
// -Dstandin.reloaders=N sets the number of reloaders (12 by default, each 150 to 330 ms of work).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.lwjgl.glfw.GLFW;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public class class_310 {
    private static class_310 instance;

    private class_425 overlay;
    private class_437 screen;
    private boolean finishedLoading;

    public static class_310 method_1551() {
        return instance;
    }

    /** The loading overlay, or null. */
    public class_425 method_18506() {
        return overlay;
    }

    public boolean method_53466() {
        return finishedLoading;
    }

    public void setOverlay(class_425 overlay) {
        this.overlay = overlay;
    }

    public static void main(String[] args) throws InterruptedException {
        instance = new class_310();
        instance.run();
    }

    private void run() throws InterruptedException {
        FabricLoaderImpl.INSTANCE.invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
        FabricLoaderImpl.INSTANCE.invokeEntrypoints("client", ClientModInitializer.class,
                ClientModInitializer::onInitializeClient);
        if (!GLFW.glfwInit()) throw new IllegalStateException("glfwInit failed");
        long handle = new class_1041().method_4490();

        ExecutorService workers = Executors.newFixedThreadPool(2);
        List<Runnable> reloaders = new ArrayList<>();
        for (int i = Integer.getInteger("standin.reloaders", 12); i > 0; i--) {
            final long work = 150L + 20L * (i % 10);
            reloaders.add(() -> {
                try {
                    Thread.sleep(work);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        overlay = new class_425(this, new class_4014(reloaders, workers), () -> {
            finishedLoading = true;
            screen = "progress".equals(System.getProperty("standin.titleScreen")) ? new class_424() : new class_437();
            workers.shutdown();
        });

        class_332 context = new class_332();
        String shown = "";
        while (!GLFW.glfwWindowShouldClose(handle)) {
            GLFW.glfwPollEvents();
            if (overlay != null) overlay.method_25394(context, 0, 0, 0f);
            else screen.method_25394(context, 0, 0, 0f);
            GLFW.glfwSwapBuffers(handle);

            int[] width = new int[1], height = new int[1];
            GLFW.glfwGetWindowSize(handle, width, height);
            String now = "visible=" + (GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_VISIBLE) == GLFW.GLFW_TRUE) + " "
                    + width[0] + "x" + height[0] + (GLFW.glfwGetWindowMonitor(handle) != 0L ? " (fullscreen)" : "");
            if (!now.equals(shown)) System.out.println("[Minecraft] window " + (shown = now));
            Thread.sleep(16);
        }
        System.exit(0);
    }
}
