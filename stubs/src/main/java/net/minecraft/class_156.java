// Stand-in for Minecraft's class_156 (utilities): only the monotonic clock that the mod and the loading overlay read.
package net.minecraft;

public final class class_156 {
    private class_156() {}

    /** Monotonic milliseconds. */
    public static long method_658() {
        return System.nanoTime() / 1_000_000L;
    }
}
