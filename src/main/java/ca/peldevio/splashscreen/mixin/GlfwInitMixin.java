package ca.peldevio.splashscreen.mixin;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forceert GLFW naar de X11-backend voordat glfwInit() draait.
 *
 * Op Linux wordt, zodra er een X-display beschikbaar is, de X11-backend gekozen
 * zodat het venster echt verborgen kan worden.
 */
@Mixin(GLFW.class)
public abstract class GlfwInitMixin {

    /**
     * Runs at HEAD because GLFW reads init hints only when glfwInit starts; a hint set after that
     * call has no effect on this initialization.
     */
    @Inject(method = "glfwInit", at = @At("HEAD"))
    private static void splashscreen$forceX11Platform(CallbackInfoReturnable<Boolean> cir) {
        try {
            String os = System.getProperty("os.name", "").toLowerCase();
            // Non-Linux systems return here and keep GLFW's own platform choice.
            if (!(os.contains("linux") || os.contains("nux"))) return;

            // Alleen ingrijpen als er een X-display is (gewone X of XWayland).
            // Geen display -> GLFW kiest zelf zijn platform.
            String display = System.getenv("DISPLAY");
            if (display == null || display.isBlank()) return;

            GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_X11);
            System.out.println("[Splashscreen] GLFW forced to X11 backend (DISPLAY=" + display
                    + ") so the window can truly be hidden");
        } catch (Throwable t) {
            // Throwable is caught so a failing hint never stops glfwInit; GLFW then picks its
            // platform itself.
            System.out.println("[Splashscreen] GLFW platform hint failed: " + t);
        }
    }

    /** Diagnostiek achteraf: toon na glfwInit() welk platform werkelijk actief is. */
    @Inject(method = "glfwInit", at = @At("RETURN"))
    private static void splashscreen$logPlatform(CallbackInfoReturnable<Boolean> cir) {
        try {
            // Read at RETURN so the log shows the platform GLFW actually chose, which can differ
            // from the hint.
            int p = GLFW.glfwGetPlatform();
            String name;
            switch (p) {
                case GLFW.GLFW_PLATFORM_X11:     name = "X11"; break;
                case GLFW.GLFW_PLATFORM_WAYLAND: name = "Wayland"; break;
                case GLFW.GLFW_PLATFORM_WIN32:   name = "Win32"; break;
                case GLFW.GLFW_PLATFORM_COCOA:   name = "Cocoa"; break;
                // Any value not listed above is logged with its raw number, for example
                // "onbekend/0".
                default:                         name = "onbekend/" + p; break;
            }
            System.out.println("[Splashscreen] glfwInit result=" + cir.getReturnValue()
                    + ", actual GLFW platform: " + name);
        } catch (Throwable t) {
            System.out.println("[Splashscreen] platform logging failed: " + t);
        }
    }
}
