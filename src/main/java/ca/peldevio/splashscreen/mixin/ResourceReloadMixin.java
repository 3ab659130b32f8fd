package ca.peldevio.splashscreen.mixin;

import ca.peldevio.splashscreen.LoaderProgress;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_4014;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Leest via reflectie de tellers van de lopende resource-reload uit en geeft
 * ze door aan LoaderProgress. Fouten worden stil genegeerd.
 */
@Mixin(class_4014.class)
public abstract class ResourceReloadMixin {

    /** Draait telkens wanneer de voortgang van de reload wordt opgevraagd. */
    @Inject(method = "method_18229", at = @At("HEAD"))
    private void splashscreen$captureCounters(CallbackInfoReturnable<Float> cir) {
        // Every failure, such as a renamed field, a wrong type or a null value, is swallowed, so
        // the progress query itself never fails.
        try {
            class_4014 self = (class_4014) (Object) this;

            // Fields are looked up by name on each progress query, not cached.
            Field startedField   = class_4014.class.getDeclaredField("field_18049");
            Field totalField     = class_4014.class.getDeclaredField("field_18045");
            Field pendingField   = class_4014.class.getDeclaredField("field_18044");
            startedField.setAccessible(true);
            totalField.setAccessible(true);
            pendingField.setAccessible(true);

            int started   = ((AtomicInteger) startedField.get(self)).get();
            int total     = totalField.getInt(self);

            // Klaar = totaal minus de nog openstaande taken, begrensd op [0, total].
            int pending = ((Set<?>) pendingField.get(self)).size();
            // For example, total 40 with 12 pending gives done 28. If 45 were pending, done would
            // be -5 and is clamped to 0.
            int done    = total - pending;
            if (done < 0) done = 0;
            if (done > total) done = total;

            // With total 0 nothing is sent, so LoaderProgress keeps its previous values.
            if (total > 0) {
                LoaderProgress.setReloadMonitorValues(started, done, total);
            }
        } catch (Throwable ignored) {
            // Bewust genegeerd.
        }
    }
}
