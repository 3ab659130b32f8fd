// Stand-in for Minecraft's class_4014, the resource reload: runs its reloaders on worker threads and keeps live the
// counters that the mod reads by name.
package net.minecraft;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class class_4014 implements class_4011 {
    /** Reloaders started. */
    private final AtomicInteger field_18049 = new AtomicInteger();
    /** Reloaders completed. */
    private final AtomicInteger field_18048 = new AtomicInteger();
    /** Reloaders in all. */
    private final int field_18045;
    /** Reloaders still pending. */
    private final Set<Runnable> field_18044 = ConcurrentHashMap.newKeySet();

    public class_4014(List<Runnable> reloaders, Executor workers) {
        field_18045 = reloaders.size();
        field_18044.addAll(reloaders);
        for (Runnable reloader : reloaders) {
            workers.execute(() -> {
                field_18049.incrementAndGet();
                reloader.run();
                field_18044.remove(reloader);
                field_18048.incrementAndGet();
            });
        }
    }

    @Override
    public boolean method_18787() {
        return field_18044.isEmpty();
    }

    @Override
    public float method_18229() {
        return field_18045 == 0 ? 1f : (float) field_18048.get() / field_18045;
    }
}
