// Stand-in for Minecraft's class_1041, the game window: sets the default hints and six more, creates the GLFW window
// with a GL 3.2 core context, then centres it on the primary monitor.
package net.minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.GL;

public final class class_1041 {
    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;

    private final long handle;

    public class_1041() {
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_OPENGL_API);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_CREATION_API, GLFW.GLFW_NATIVE_CONTEXT_API);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        handle = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "Minecraft", 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("glfwCreateWindow failed");
        GLFWVidMode mode = GLFW.glfwGetVideoMode(GLFW.glfwGetPrimaryMonitor());
        GLFW.glfwSetWindowPos(handle, (mode.width() - WIDTH) / 2, (mode.height() - HEIGHT) / 2);
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
    }

    public long method_4490() {
        return handle;
    }
}
