package ca.peldevio.splashscreen.mixin;

import ca.peldevio.splashscreen.MinecraftWindow;

import net.minecraft.class_1041;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Zorgt dat het MC-hoofdvenster onzichtbaar wordt aangemaakt.
 *
 * Drie hooks:
 * 1. (HEAD) telt hoe vaak het venster geconstrueerd wordt (diagnose).
 * 2. Na de zesde glfwWindowHint-aanroep wordt GLFW_VISIBLE op false gezet.
 * 3. (TAIL) verbergt het eerste venster expliciet en meldt het aan MinecraftWindow.
 */
@Mixin(class_1041.class)
public abstract class WindowMixin {

    /**
     * This is static, so only the first window constructed in the process is hidden, even if the
     * game builds more.
     */
    @Unique
    private static boolean splashscreen$windowHidden = false;

    @Unique
    private static int splashscreen$windowCount = 0;

    /** Telt hoe vaak de constructor van het MC-venster draait (diagnose). */
    @Inject(method = "<init>", at = @At("HEAD"))
    private static void splashscreen$countWindow(CallbackInfo ci) {
        // The counter is used only for the log line.
        splashscreen$windowCount++;
        System.out.println("[Splashscreen] Window #" + splashscreen$windowCount
                + " is being constructed");
    }

    /** Zet de VISIBLE-hint uit, zodat het venster onzichtbaar wordt aangemaakt. */
    @Inject(
        method = "<init>",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwWindowHint(II)V", ordinal = 5, shift = At.Shift.AFTER))
    private void splashscreen$forceHiddenCreation(CallbackInfo ci) {
        // Placed after the sixth hint call (ordinal 5). A VISIBLE hint issued later in the
        // constructor would override this one, and if the constructor's hint calls change, the
        // injection point moves.
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        System.out.println("[Splashscreen] GLFW_VISIBLE=false set before window creation (invisible on all platforms)");
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void splashscreen$hideOnCreate(CallbackInfo ci) {
        // Eén keer per proces.
        if (splashscreen$windowHidden) return;
        // The flag is set before the try, so if hiding the first window fails, no later window
        // gets another attempt.
        splashscreen$windowHidden = true;

        try {
            long handle = ((class_1041) (Object) this).method_4490();
            // A handle of 0 means no window was created; nothing is hidden or registered.
            if (handle != 0) {
                // Naast de VISIBLE-hint ook expliciet verbergen.
                GLFW.glfwHideWindow(handle);
                // This is reached only if glfwHideWindow returned without throwing.
                MinecraftWindow.markHidden(handle);
                System.out.println("[Splashscreen] MC window made invisible (handle=" + handle + ")");
            }
        } catch (Throwable t) {
            System.out.println("[Splashscreen] hiding window failed: " + t);
        }
    }
}
