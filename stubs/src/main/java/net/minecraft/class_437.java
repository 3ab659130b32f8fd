// Stand-in for Minecraft's class_437, a screen: the title screen that the client opens once loading is done.
package net.minecraft;

public class class_437 {
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.fill(0.2f, 0.35f, 0.6f);
    }
}
