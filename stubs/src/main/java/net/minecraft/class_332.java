// Stand-in for Minecraft's class_332, the draw context handed to renders: it only fills the frame with one colour.
package net.minecraft;

import org.lwjgl.opengl.GL11;

public class class_332 {
    public void fill(float red, float green, float blue) {
        GL11.glClearColor(red, green, blue, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
    }
}
