package ca.peldevio.splashscreen.mixin;

import ca.peldevio.splashscreen.LoaderProgress;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_424;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Markeert het hoofdmenu als bereikt zodra voor het eerst een scherm gerenderd
 * wordt terwijl er geen overlay meer actief is en de client klaar is met laden.
 * Daarna mag het MC-venster getoond worden.
 */
@Mixin(class_437.class)
public abstract class ScreenRenderMixin {

    /**
     * This flag is static, so it is shared by every screen instance. It is never reset, so
     * detection happens at most once per process.
     */
    @Unique
    private static boolean splashscreen$menuSeen = false;

    @Inject(method = "method_25394", at = @At("HEAD"))
    private void splashscreen$markMainMenu(class_332 context, int mouseX, int mouseY, float delta,
                                           CallbackInfo ci) {
        // After detection each frame costs only this field read.
        if (splashscreen$menuSeen) return;
        try {
            Object self = this;
            // Rendering a class_424 screen never counts as reaching the main menu.
            if (self instanceof class_424) return;

            class_310 client = class_310.method_1551();
            if (client == null) return;
            // Zolang er nog een overlay actief is, nog niet.
            if (client.method_18506() != null) return;
            // Wachten tot de client klaar is met laden.
            if (!client.method_53466()) return;

            // The flag is set before notifying, so a failure after this line is not retried on a
            // later frame.
            splashscreen$menuSeen = true;
            LoaderProgress.setMainMenuReached(true);
            System.out.println("[Splashscreen] Main menu reached, showing MC window");
        } catch (Throwable t) {
            System.out.println("[Splashscreen] main menu detection failed: " + t);
        }
    }
}
