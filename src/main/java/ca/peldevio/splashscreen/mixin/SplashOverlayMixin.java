package ca.peldevio.splashscreen.mixin;

import ca.peldevio.splashscreen.LoaderProgress;

import net.minecraft.class_156;
import net.minecraft.class_332;
import net.minecraft.class_4011;
import net.minecraft.class_425;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Leest elk frame de status van de laad-overlay uit en meldt aan LoaderProgress
 * wanneer de reload klaar is en wanneer de fade begint en eindigt.
 * Fouten worden stil genegeerd.
 */
@Mixin(class_425.class)
public abstract class SplashOverlayMixin {

    /** De lopende resource-reload. */
    @Shadow @Final private class_4011 field_17767;

    /** Tijdstip (ms) vanaf waar de fade geteld wordt; niet positief zolang die nog niet loopt. */
    @Shadow private long field_17771;

    @Shadow private long field_18220;

    @Inject(method = "method_25394", at = @At("HEAD"))
    private void splashscreen$captureDone(class_332 context, int mouseX, int mouseY, float delta,
                                          CallbackInfo ci) {
        try {
            // This only ever sets the flag to true; nothing here resets it.
            if (this.field_17767.method_18787()) {
                LoaderProgress.setReloadDone(true);
            }
            // Na 1 s is de fade begonnen, na 2 s afgelopen.
            if (this.field_17771 > 0L) {
                // For example, a start of 5000 ms and a clock of 6500 ms gives 1.5, so the fade
                // has started but is not done. Both values must use the same clock.
                float fadeInProgress = (class_156.method_658() - this.field_17771) / 1000.0F;
                if (fadeInProgress >= 1.0F) LoaderProgress.setFadeStarted(true);
                if (fadeInProgress >= 2.0F) LoaderProgress.setFadeDone(true);
            }
        } catch (Throwable t) {
            // Bewust genegeerd.
        }
    }
}
