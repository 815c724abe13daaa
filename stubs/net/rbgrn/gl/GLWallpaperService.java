/*
 * Stand-in for the GLWallpaperService library, which no package registry serves: only the members
 * this project calls. A GLEngine runs its Renderer on a render thread of its own, on the GL of the
 * device stand-in standin.GLDevice, wrapped by the GLWrapper when one is set.
 */
package net.rbgrn.gl;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import standin.GLDevice;

public abstract class GLWallpaperService extends WallpaperService {

    /** What a GLEngine draws with: the three GLSurfaceView.Renderer methods. */
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);
    }

    public class GLEngine extends Engine {
        private Renderer renderer;
        private GLWrapper glWrapper;
        private GLThread thread;
        private int width;
        private int height;
        private boolean visible;

        public void setRenderer(Renderer renderer) {
            this.renderer = renderer;
        }

        public void setGLWrapper(GLWrapper glWrapper) {
            this.glWrapper = glWrapper;
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            thread = new GLThread();
            thread.start();
        }

        @Override
        public synchronized void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            this.width = width;
            this.height = height;
            thread.sizeChanged = true;
            notifyAll();
        }

        @Override
        public synchronized void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.visible = visible;
            notifyAll();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            synchronized (this) {
                thread.done = true;
                notifyAll();
            }
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            super.onSurfaceDestroyed(holder);
        }

        /** One surface's render thread, with a new GL context on the device. */
        private class GLThread extends Thread {
            boolean done;
            boolean sizeChanged;

            @Override
            public void run() {
                GL10 gl = (GL10) (glWrapper != null ? glWrapper.wrap(GLDevice.newContext()) : GLDevice.newContext());
                boolean created = false;
                while (true) {
                    int w;
                    int h;
                    boolean changed;
                    synchronized (GLEngine.this) {
                        while (!done && (!visible || width == 0 || height == 0)) {
                            try {
                                GLEngine.this.wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        if (done) return;
                        w = width;
                        h = height;
                        changed = sizeChanged;
                        sizeChanged = false;
                    }
                    if (!created) {
                        // onSurfaceCreated gets a null EGLConfig here, where the library passes
                        // the config chosen for the surface.
                        renderer.onSurfaceCreated(gl, null);
                        created = true;
                    }
                    if (changed) renderer.onSurfaceChanged(gl, w, h);
                    renderer.onDrawFrame(gl);
                    GLDevice.swapBuffers();
                }
            }
        }
    }
}
