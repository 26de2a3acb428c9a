// Stand-in for the GPU, which this host has not: a GL10 (a java.lang.reflect.Proxy) for the calls
// OpenGL10Renderer makes, so that a test or the start can play the GL thread as a device does. It
// hands out texture ids, reports RGB 565 as its read format and type, and reads pixels from a
// framebuffer that holds its clear colour, as nothing native draws here. Other calls change nothing.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class Gpu implements InvocationHandler {
    private static final int GL_RGB = 0x1907;
    private static final int GL_UNSIGNED_SHORT_5_6_5 = 0x8363;
    private static final int GL_IMPLEMENTATION_COLOR_READ_TYPE_OES = 0x8B9A;
    private static final int GL_IMPLEMENTATION_COLOR_READ_FORMAT_OES = 0x8B9B;
    /** The framebuffer's clear colour, a sky blue, in RGB 565. */
    private static final int CLEAR_COLOR_565 = ((0x40 >> 3) << 11) | ((0x90 >> 2) << 5) | (0xd0 >> 3);

    private int nextTextureId = 1;

    public static GL10 newGL10() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new Gpu());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "glGenTextures": {
                int[] textures = (int[]) args[1];
                for (int i = 0; i < (Integer) args[0]; i++) {
                    textures[(Integer) args[2] + i] = nextTextureId++;
                }
                break;
            }
            case "glGetIntegerv": {
                int[] params = (int[]) args[1];
                if ((Integer) args[0] == GL_IMPLEMENTATION_COLOR_READ_FORMAT_OES) {
                    params[(Integer) args[2]] = GL_RGB;
                } else if ((Integer) args[0] == GL_IMPLEMENTATION_COLOR_READ_TYPE_OES) {
                    params[(Integer) args[2]] = GL_UNSIGNED_SHORT_5_6_5;
                }
                break;
            }
            case "glReadPixels": {
                int pixels = (Integer) args[2] * (Integer) args[3];
                ByteBuffer out = (ByteBuffer) args[6];
                for (int i = 0; i < pixels; i++) {
                    // 16-bit pixels in the device's (little-endian) byte order
                    out.put((byte) CLEAR_COLOR_565).put((byte) (CLEAR_COLOR_565 >> 8));
                }
                break;
            }
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "Gpu stand-in GL10";
        }
        Class<?> type = method.getReturnType();
        if (type == int.class) return 0;
        if (type == boolean.class) return false;
        return null;
    }
}
