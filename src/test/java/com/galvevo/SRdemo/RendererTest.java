/*
 * Drives SRRendererFull and SRRendererFree directly and checks what reaches GL: state and textures
 * after a context is recreated, the GL state and bind caches, the tracked projection with the
 * frustum test, FPS logging, and screenshot conversion and saving. Each context is a logging proxy
 * over a GLDevice context, wrapped in turn by MatrixTrackingGL. That way MatrixGetter works on it
 * just as it does in the engine.
 */
package com.galvevo.SRdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.Matrix;
import android.os.Environment;

import com.galvevo.MatrixTracker.MatrixGetter;
import com.galvevo.MatrixTracker.MatrixTrackingGL;
import com.galvevo.utils.glManager;
import com.galvevo.utils.texManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.GLDevice;

/** The renderers' own work on a GL context, as the engine hands it over. */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {

    /** A new context of the device stand-in that notes each call, wrapped as the engine wraps it. */
    private static GL10 context(List<String> calls) {
        GL device = GLDevice.newContext();
        // The inner proxy takes the device's interfaces, and wrap copies them from the inner
        // proxy's class, so the result still casts to GL10.
        return (GL10) MatrixTrackingGL.wrap((GL) Proxy.newProxyInstance(RendererTest.class.getClassLoader(), device.getClass().getInterfaces(),
                (proxy, method, args) -> {
                    // Each call is logged as its name plus its first argument, for example
                    // glEnable followed by the GL_BLEND value, and the assertions match these
                    // strings.
                    calls.add(method.getName() + (args != null && args.length > 0 ? " " + args[0] : ""));
                    return method.invoke(device, args);
                }));
    }

    private static SRRendererFull surface(GL10 gl) {
        // A 480 by 800 surface, so width over height is 0.6.
        SRRendererFull renderer = new SRRendererFull(RuntimeEnvironment.getApplication());
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 480, 800);
        return renderer;
    }

    @Test
    public void newContextResetsTheGlCacheAndReloadsTheTexture() {
        List<String> calls = new ArrayList<>();
        GL10 old = context(calls);
        SRRendererFull renderer = surface(old);
        // The first frame loads the particles texture, which gets a nonzero name from GLDevice.
        renderer.onDrawFrame(old);
        int first = texManager.GetStoredTexId("particles");
        assertNotEquals(0, first);

        // Clearing the log leaves only the calls that the recreated context receives.
        calls.clear();
        GL10 recreated = context(calls);
        renderer.onSurfaceCreated(recreated, null);
        renderer.onDrawFrame(recreated);
        // The logged first argument is the count, so this matches a deletion of one texture name.
        assertTrue(calls.contains("glDeleteTextures 1"));
        // GLDevice never reuses names, so a reload must give a different one.
        assertNotEquals(first, texManager.GetStoredTexId("particles"));
        // blending was on and depth test off in the old context; the cache reaches the new one again
        assertTrue(calls.contains("glEnable " + GL10.GL_BLEND));
        assertTrue(calls.contains("glDisable " + GL10.GL_DEPTH_TEST));
    }

    @Test
    public void glCacheStartsFromGlDefaultsAndGivesFourColorComponents() {
        List<String> calls = new ArrayList<>();
        GL10 gl = context(calls);
        // init sets the cache to GL's defaults, where the depth mask is true, so turning it off
        // must reach GL rather than be skipped as a repeat.
        glManager.init(gl);
        glManager.glDepthMask(gl, false);
        assertTrue(calls.contains("glDepthMask false"));
        glManager.glBindColorBuffer(gl, 1);
        // glColorPointer's first argument is the component count, so four, RGBA, per vertex.
        assertTrue(calls.contains("glColorPointer 4"));
    }

    @Test
    public void textureLoadsKeepTheBindCacheRight() {
        List<String> calls = new ArrayList<>();
        GL10 gl = context(calls);
        Context app = RuntimeEnvironment.getApplication();
        // a name registered again with another resource before its first load, then a new context
        texManager.addToTextureLoadList("particle", "glow", app);
        texManager.addToTextureLoadList("star", "glow", app);
        texManager.contextDirty(gl);
        texManager.loadTextures(gl, app);
        // Both names were registered with the glow resource; the test goes on with the texture
        // stored under glow.
        int glow = texManager.GetStoredTexId("glow");
        texManager.bindTexture(gl, glow);

        // a texture loaded mid-frame binds itself, so binding glow again must reach GL
        texManager.addToTextureLoadList("fireball", "spark", app);
        texManager.loadOneTexture(gl, app);
        calls.clear();
        texManager.bindTexture(gl, glow);
        // Exactly one call is expected, the bind of glow to GL_TEXTURE_2D, because loading spark
        // left another texture bound.
        assertEquals(List.of("glBindTexture " + GL10.GL_TEXTURE_2D), calls);
    }

    @Test
    public void frustumFollowsTheTrackedMatrices() {
        GL10 gl = context(new ArrayList<>());
        SRRendererFull renderer = surface(gl);
        renderer.onDrawFrame(gl);

        float[] projection = new float[16];
        float[] expected = new float[16];
        MatrixGetter.getMatrix(gl, GL10.GL_PROJECTION, projection);
        // For the 480 by 800 surface the expected frustum has left and right at minus and plus
        // 0.6, the aspect, bottom and top at minus and plus 1, near 1 and far 40.
        Matrix.frustumM(expected, 0, -0.6f, 0.6f, -1, 1, 1, 40);
        assertArrayEquals(expected, projection, 1e-6f);

        // The frustum test uses the tracked matrices: the test expects 2 for a sphere 10 units
        // ahead of the eye, 0 for one 10 units behind it, and 1 for one centred on the far plane
        // at 40, which it crosses.
        assertEquals(2, SRRendererFull.SphereInFrustum(0, 0, -10, 1));
        assertEquals(0, SRRendererFull.SphereInFrustum(0, 0, 10, 1));
        assertEquals(1, SRRendererFull.SphereInFrustum(0, 0, -40, 1));
    }

    @Test
    public void logFpsLogsTheFrameRate() throws InterruptedException {
        GL10 gl = context(new ArrayList<>());
        SRRendererFree renderer = new SRRendererFree(RuntimeEnvironment.getApplication());
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 480, 800);
        // Frames are drawn for 1.1 seconds, about 10 ms apart, so a full second passes and an FPS
        // line is due.
        renderer.logFps(true);
        for (long end = System.currentTimeMillis() + 1100; System.currentTimeMillis() < end; ) {
            renderer.onDrawFrame(gl);
            Thread.sleep(10);
        }
        // Robolectric's ShadowLog keeps android.util.Log output, which is searched here under the
        // OpenGL tag.
        assertTrue(ShadowLog.getLogsForTag("OpenGL").stream().anyMatch(log -> log.msg.matches("FPS: \\d+")));
    }

    @Test
    public void savePixelsTurnsGlRowsIntoABitmap() {
        // GL_RGBA bytes read as little-endian ints (0xAABBGGRR), bottom row first
        int[] glRows = {0xff0000ff, 0xff00ff00, 0xffff0000, 0x80332211};
        // This GL implements only GL11 and answers every call by writing glRows into the seventh
        // argument, which is glReadPixels' pixel IntBuffer, and returning null.
        GL10 gl = (GL10) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {GL11.class}, (proxy, method, args) -> {
            ((IntBuffer) args[6]).put(glRows);
            return null;
        });
        SRRendererFull renderer = new SRRendererFull(RuntimeEnvironment.getApplication());
        renderer.savePixels(0, 0, 2, 2, gl);

        Bitmap bitmap = renderer.mSavedBM;
        // GL's upper row, glRows[2] and glRows[3], becomes bitmap row 0 with red and blue swapped
        // into ARGB: 0xffff0000, blue in GL byte order, becomes 0xff0000ff, and 0x80332211 becomes
        // 0x80112233 with its alpha kept; GL's lower row becomes row 1.
        assertEquals(0xff0000ff, bitmap.getPixel(0, 0));
        assertEquals(0x80112233, bitmap.getPixel(1, 0));
        assertEquals(0xffff0000, bitmap.getPixel(0, 1));
        assertEquals(0xff00ff00, bitmap.getPixel(1, 1));

        String first = SRRendererFull.saveBitmap(bitmap, "shots", "fire");
        // Saving again through the other renderer class gives the next number, 2, so the numbering
        // runs on across both classes in the same folder.
        String second = SRRendererFree.saveBitmap(bitmap, "shots", "fire");
        File folder = new File(Environment.getExternalStorageDirectory(), "shots");
        assertEquals(new File(folder, "fire1.png").getAbsolutePath(), first);
        assertEquals(new File(folder, "fire2.png").getAbsolutePath(), second);
        // A written PNG has a nonzero length.
        assertTrue(new File(second).length() > 0);
    }
}
