// Stand-in for Minecraft's class_4011, a running resource reload as the loading overlay sees it.
package net.minecraft;

public interface class_4011 {
    /** Whether every reloader has finished. */
    boolean method_18787();

    /** Progress from 0 to 1. */
    float method_18229();
}
