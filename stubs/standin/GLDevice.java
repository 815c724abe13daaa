/*
 * Stand-in for the GPU, a device that this machine lacks: each context is a GL10/GL11 that draws
 * no pixels. glGenTextures hands out fresh names, glGetError answers 0 and every other call does
 * nothing. It counts the frames swapped and keeps the index count of the last glDrawElements, so
 * that the host can report what was drawn.
 */
package standin;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GLDevice {
    public static volatile int frames;
    public static volatile int lastIndexCount;
    private static int nextTextureName = 1;

    public static GL newContext() {
        // GL too: Robolectric's sandbox loads its own GL, which the GL10 it hands on does not extend
        return (GL) Proxy.newProxyInstance(GLDevice.class.getClassLoader(), new Class<?>[] {GL.class, GL10.class, GL11.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "glGenTextures":
                            if (!(args[1] instanceof int[])) return null;
                            synchronized (GLDevice.class) {
                                int[] names = (int[]) args[1];
                                for (int i = 0; i < (Integer) args[0]; i++) names[(Integer) args[2] + i] = nextTextureName++;
                            }
                            return null;
                        case "glDrawElements":
                            lastIndexCount = (Integer) args[1];
                            return null;
                        default:
                            // glGetError and the other getters answer 0 (false for glIs*)
                            Class<?> type = method.getReturnType();
                            // Getters that answer through an array argument, such as
                            // glGetIntegerv, return void and leave the array untouched here, where
                            // a real GL fills it.
                            return type == int.class ? (Object) 0 : (type == boolean.class ? (Object) false : null);
                    }
                });
    }

    /** Ends a frame, at about 60 frames a second. */
    public static void swapBuffers() {
        frames++;
        try {
            Thread.sleep(16);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
