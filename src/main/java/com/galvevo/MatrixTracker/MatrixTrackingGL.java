/*
 * Wraps a GL in a dynamic proxy whose every call passes through invoke: the few matrix calls first
 * update the copy that glMatrixMode last selected, and then every call is forwarded to the real
 * GL, with its result or exception returned. The copies start as identity and current starts at
 * modelview, as GL's own state does. So the copies match GL only if every matrix call on a fresh
 * context goes through the proxy.
 */
package com.galvevo.MatrixTracker;

import android.opengl.Matrix;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL ES 1.0 cannot read its matrices back, so the wallpaper draws through this wrapper: it
 * forwards every call to the wrapped GL, with the same GL interfaces, and keeps its own copy of
 * the projection and modelview matrices (column-major, as GL keeps them) for MatrixGetter.
 */
public class MatrixTrackingGL implements InvocationHandler {
    private final GL gl;
    private final float[] projection = new float[16];
    private final float[] modelview = new float[16];
    private final float[] temp = new float[16];
    private final float[] product = new float[16];
    private float[] current = modelview;

    private MatrixTrackingGL(GL gl) {
        this.gl = gl;
        Matrix.setIdentityM(projection, 0);
        Matrix.setIdentityM(modelview, 0);
    }

    /** A net.rbgrn.gl.GLWrapper: MatrixTrackingGL::wrap. */
    public static GL wrap(GL gl) {
        // The proxy implements just the interfaces that gl's own class declares, not those of its
        // superclasses, so callers can cast it to GL10 only if that class lists it.
        return (GL) Proxy.newProxyInstance(gl.getClass().getClassLoader(), gl.getClass().getInterfaces(), new MatrixTrackingGL(gl));
    }

    void getMatrix(int mode, float[] m) {
        // Any mode other than GL_PROJECTION, GL_TEXTURE included, copies modelview; m needs room
        // for 16 floats.
        System.arraycopy(mode == GL10.GL_PROJECTION ? projection : modelview, 0, m, 0, 16);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Only the four names below touch the copies; all other calls go straight to GL.
        switch (method.getName()) {
            case "glMatrixMode":
                int mode = (Integer) args[0];
                // A mode that is neither projection nor modelview sets current to null, so later
                // matrix calls change no copy until one of the two is chosen again.
                current = mode == GL10.GL_PROJECTION ? projection : (mode == GL10.GL_MODELVIEW ? modelview : null);
                break;
            case "glLoadIdentity":
                if (current != null) Matrix.setIdentityM(current, 0);
                break;
            case "glFrustumf":
                // The frustum is built in temp and multiplied onto the right of the current
                // matrix, as glFrustumf does.
                Matrix.frustumM(temp, 0, (Float) args[0], (Float) args[1], (Float) args[2], (Float) args[3], (Float) args[4], (Float) args[5]);
                multiply(temp, 0);
                break;
            case "glMultMatrixf":
                // The FloatBuffer form of glMultMatrixf fails the instanceof test and is forwarded
                // without being tracked.
                if (args[0] instanceof float[]) multiply((float[]) args[0], (Integer) args[1]);
                break;
            default:
                break;
        }
        try {
            return method.invoke(gl, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so the caller sees the GL's own exception.
            throw e.getCause();
        }
    }

    private void multiply(float[] m, int offset) {
        if (current == null) return;
        // multiplyMM's result must not share storage with its inputs, so the product goes to a
        // scratch array and is then copied back.
        Matrix.multiplyMM(product, 0, current, 0, m, offset);
        System.arraycopy(product, 0, current, 0, 16);
    }
}
