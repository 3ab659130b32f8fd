// Stand-in for Minecraft's class_425, the loading overlay: rendered over the game while the reload runs, it stamps
// field_17771 with the class_156 clock when the reload completes and removes itself 2 s later.
package net.minecraft;

public class class_425 {
    private final class_310 client;
    private final class_4011 field_17767;
    private final Runnable onReloadComplete;
    /** When the reload completed, -1 until then. */
    private long field_17771 = -1L;
    /** When the overlay was first rendered, -1 until then. */
    private long field_18220 = -1L;

    public class_425(class_310 client, class_4011 reload, Runnable onReloadComplete) {
        this.client = client;
        this.field_17767 = reload;
        this.onReloadComplete = onReloadComplete;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        long now = class_156.method_658();
        if (field_18220 == -1L) field_18220 = now;
        float progress = field_17767.method_18229();
        if (field_17771 == -1L && field_17767.method_18787()) {
            field_17771 = now;
            onReloadComplete.run();
        }
        if (field_17771 != -1L && now - field_17771 >= 2000L) client.setOverlay(null);
        context.fill(0.94f, 0.2f + 0.3f * progress, 0.24f);
    }
}
