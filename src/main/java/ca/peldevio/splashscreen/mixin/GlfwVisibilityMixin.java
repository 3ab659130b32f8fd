/*
 * Keeps the game window hidden during loading by cancelling, at their start, GLFW calls that would
 * show, move, resize, fullscreen, restore, maximize or minimize a window while LoaderProgress
 * reports the main menu as not yet reached. Each hook first walks the current thread's stack. If
 * MinecraftWindow appears anywhere on it, the call goes through untouched. Each hook has its own
 * static flag, so each kind of blocked call prints one log line naming the first caller outside
 * Mixin and this package. Once isMainMenuReached returns true, every call passes again.
 */
package ca.peldevio.splashscreen.mixin;

import ca.peldevio.splashscreen.LoaderProgress;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Blokkeert elke poging om het GLFW-venster zichtbaar te maken, te verplaatsen,
 * te resizen, fullscreen te zetten, te herstellen, te maximaliseren of te
 * minimaliseren totdat het hoofdmenu bereikt is.
 *
 * Aanroepen vanuit MinecraftWindow zelf worden altijd doorgelaten. Elke
 * geblokkeerde soort aanroep wordt één keer gelogd, met de aanroeper erbij.
 */
@Mixin(GLFW.class)
public abstract class GlfwVisibilityMixin {

    /**
     * Each flag is set the first time its hook cancels a call and is never reset, so later blocks
     * of the same kind print nothing; these are plain statics with no synchronization.
     */
    @Unique private static boolean splashscreen$loggedShow = false;
    @Unique private static boolean splashscreen$loggedAttrib = false;
    @Unique private static boolean splashscreen$loggedPos = false;
    @Unique private static boolean splashscreen$loggedSize = false;
    @Unique private static boolean splashscreen$loggedMonitor = false;
    @Unique private static boolean splashscreen$loggedRestore = false;
    @Unique private static boolean splashscreen$loggedMaximize = false;
    @Unique private static boolean splashscreen$loggedIconify = false;

    /**
     * True als de aanroep (ergens op de stack) uit onze eigen MinecraftWindow-klasse
     * komt; die mag het venster zelf beheren.
     */
    @Unique
    private static boolean splashscreen$isOwnCall() {
        // Frames 0 and 1 are normally getStackTrace itself and this helper, which is why the scan
        // below starts at index 2.
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        // The whole stack is searched, not just the direct caller, so a GLFW call reached
        // indirectly through MinecraftWindow still counts as its own call.
        for (int i = 2; i < frames.length; i++) {
            String cls = frames[i].getClassName();
            // This is an exact name match, so a nested class of MinecraftWindow, whose name
            // carries a "$" suffix, does not match.
            if ("ca.peldevio.splashscreen.MinecraftWindow".equals(cls)) {
                return true;
            }
        }
        return false;
    }

    /** Eerste stackframe buiten Mixin en deze mod, voor de logregel. */
    private static String splashscreen$caller() {
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        for (int i = 3; i < frames.length; i++) {
            String cls = frames[i].getClassName();
            // Injected Mixin plumbing and this mod's own frames are stepped over so the log names
            // the outside code that asked for the change.
            if (cls.startsWith("org.spongepowered.asm") || cls.startsWith("ca.peldevio.splashscreen")) {
                continue;
            }
            return cls + "." + frames[i].getMethodName() + " (@" + frames[i].getLineNumber() + ")";
        }
        // Returned only when every frame from index 3 on belongs to Mixin or this package.
        return "?";
    }

    @Inject(method = "glfwShowWindow", at = @At("HEAD"), cancellable = true)
    private static void splashscreen$blockShowBeforeMenu(long handle, CallbackInfo ci) {
        // The own-call check runs before the menu check, so MinecraftWindow can show the window
        // even before the menu is reached.
        if (splashscreen$isOwnCall()) return;
        if (!LoaderProgress.isMainMenuReached()) {
            if (!splashscreen$loggedShow) {
                splashscreen$loggedShow = true;
                System.out.println("[Splashscreen] glfwShowWindow blocked until main menu (caller="
                        + splashscreen$caller() + ")");
            }
            // Cancelling at HEAD means the native call never runs; the request is dropped rather
            // than queued, so nothing replays it after the menu is reached.
            ci.cancel();
        }
    }

    @Inject(method = "glfwSetWindowAttrib", at = @At("HEAD"), cancellable = true)
    private static void splashscreen$blockVisibleAttribBeforeMenu(long handle, int attrib, int value, CallbackInfo ci) {
        if (splashscreen$isOwnCall()) return;
        // Only setting VISIBLE to GLFW_TRUE is blocked; for example, VISIBLE=false or
        // DECORATED=false still pass before the menu.
        if (!LoaderProgress.isMainMenuReached() && attrib == GLFW.GLFW_VISIBLE && value == GLFW.GLFW_TRUE) {
            if (!splashscreen$loggedAttrib) {
                splashscreen$loggedAttrib = true;
                System.out.println("[Splashscreen] glfwSetWindowAttrib(VISIBLE=true) blocked until main menu (caller="
                        + splashscreen$caller() + ")");
            }
            ci.cancel();
        }
    }

    @Inject(method = "glfwSetWindowPos", at = @At("HEAD"), cancellable = true)
    private static void splashscreen$blockPosBeforeMenu(long handle, int xpos, int ypos, CallbackInfo ci) {
        if (splashscreen$isOwnCall()) return;
        if (!LoaderProgress.isMainMenuReached()) {
            if (!splashscreen$loggedPos) {
                splashscreen$loggedPos = true;
                System.out.println("[Splashscreen] glfwSetWindowPos blocked until main menu (caller="
                        + splashscreen$caller() + ")");
            }
            // The requested coordinates are discarded, so the window keeps its current position
            // until some later call after the menu moves it.
            ci.cancel();
        }
    }

    @Inject(method = "glfwSetWindowSize", at = @At("HEAD"), cancellable = true)
    private static void splashscreen$blockSizeBeforeMenu(long handle, int width, int height, CallbackInfo ci) {
        if (splashscreen$isOwnCall()) return;
        if (!LoaderProgress.isMainMenuReached()) {
            if (!splashscreen$loggedSize) {
                splashscreen$loggedSize = true;
                System.out.println("[Splashscreen] glfwSetWindowSize blocked until main menu (caller="
                        + splashscreen$caller() + ")");
            }
            // As with position, the requested width and height are lost rather than applied later.
            ci.cancel();
        }
    }

    /** Fullscreen-pad op dezelfde manier bewaken. */
    @Inject(method = "glfwSetWindowMonitor", at = @At("HEAD"), cancellable = true)
    private static void splashscreen$blockMonitorBeforeMenu(long handle, long monitor, int xpos, int ypos,
                                                            int width, int height, int refreshRate, CallbackInfo ci) {
        // Every monitor value is blocked here, so both entering fullscreen (non-zero monitor) and
        // leaving it (monitor 0) are refused before the menu.
        if (splashscreen$isOwnCall()) return;
        if (!LoaderProgress.isMainMenuReached()) {
            if (!splashscreen$loggedMonitor) {
                splashscreen$loggedMonitor = true;
                System.out.println("[Splashscreen] glfwSetWindowMonitor (fullscreen) blocked until main menu (caller="
                        + splashscreen$caller() + ")");
            }
            ci.cancel();
        }
    }

    @Inject(method = "glfwRestoreWindow", at = @At("HEAD"), cancellable = true)
    private static void splashscreen$blockRestoreBeforeMenu(long handle, CallbackInfo ci) {
        if (splashscreen$isOwnCall()) return;
        if (!LoaderProgress.isMainMenuReached()) {
            if (!splashscreen$loggedRestore) {
                splashscreen$loggedRestore = true;
                System.out.println("[Splashscreen] glfwRestoreWindow blocked until main menu (caller="
                        + splashscreen$caller() + ")");
            }
            ci.cancel();
        }
    }

    @Inject(method = "glfwMaximizeWindow", at = @At("HEAD"), cancellable = true)
    private static void splashscreen$blockMaximizeBeforeMenu(long handle, CallbackInfo ci) {
        if (splashscreen$isOwnCall()) return;
        if (!LoaderProgress.isMainMenuReached()) {
            if (!splashscreen$loggedMaximize) {
                splashscreen$loggedMaximize = true;
                System.out.println("[Splashscreen] glfwMaximizeWindow blocked until main menu (caller="
                        + splashscreen$caller() + ")");
            }
            ci.cancel();
        }
    }

    @Inject(method = "glfwIconifyWindow", at = @At("HEAD"), cancellable = true)
    private static void splashscreen$blockIconifyBeforeMenu(long handle, CallbackInfo ci) {
        if (splashscreen$isOwnCall()) return;
        if (!LoaderProgress.isMainMenuReached()) {
            if (!splashscreen$loggedIconify) {
                splashscreen$loggedIconify = true;
                System.out.println("[Splashscreen] glfwIconifyWindow blocked until main menu (caller="
                        + splashscreen$caller() + ")");
            }
            ci.cancel();
        }
    }
}
