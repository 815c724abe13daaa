/*
 * Starts the service, one engine and its render thread as the system would, waits for a few frames
 * on GLDevice, and reads what the last frame drew from GLDevice's counters. tearDown destroys the
 * surface, which stops the render thread, and restores the static settings that carry over between
 * tests.
 */
package com.galvevo.SRdemo;

import static org.junit.Assert.assertEquals;

import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GLDevice;

/** The wallpaper as the system runs it: service, engine, renderer, drawing on the stand-in GL. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    private SRWallpaperService service;
    private WallpaperService.Engine engine;

    @Before
    public void setUp() {
        SRWallpaperService.FireballEnableSettings = true;
        // Set before the service starts: its onCreate falls back to each field's value for keys
        // never stored, so the count of 4 survives.
        SRWallpaperService.FireballCountSettings = 4;
    }

    @After
    public void tearDown() {
        // JUnit makes a new instance for each test, so engine is null when show never ran.
        if (engine != null) {
            engine.onSurfaceDestroyed(null);
            service.onDestroy();
        }
        SRWallpaperService.FullEdition = true;
        SRWallpaperService.FireballCountSettings = 1;
    }

    private void show(boolean fullEdition) throws InterruptedException {
        SRWallpaperService.FullEdition = fullEdition;
        service = Robolectric.setupService(SRWallpaperService.class);
        engine = service.onCreateEngine();
        // Creating the surface starts the render thread; it draws only once a size is set and the
        // engine is visible.
        engine.onCreate(null);
        engine.onSurfaceCreated(null);
        engine.onSurfaceChanged(null, PixelFormat.RGBA_8888, 480, 800);
        engine.onVisibilityChanged(true);
        // GLDevice.frames is static and keeps counting across tests, so the wait counts five
        // frames from its present value and gives up after 10 seconds.
        int until = GLDevice.frames + 5;
        for (long end = System.currentTimeMillis() + 10000; GLDevice.frames < until && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
    }

    @Test
    public void fullEditionDrawsEachFireballsTrailAndTheStars() throws InterruptedException {
        show(true);
        assertEquals(SRRendererFull.class, ((SRWallpaperService.SREngine) engine).renderer.getClass());
        // 300 stars and 100 particles for each of the four fireballs
        assertEquals(700, GLDevice.lastIndexCount / 6);
    }

    @Test
    public void freeEditionDrawsOneFireballAndTheStars() throws InterruptedException {
        show(false);
        assertEquals(SRRendererFree.class, ((SRWallpaperService.SREngine) engine).renderer.getClass());
        // 400 is 300 stars plus one fireball of 100, although FireballCountSettings is 4.
        assertEquals(400, GLDevice.lastIndexCount / 6);
    }

    @Test
    public void offsetsAndTouchesReachTheRenderer() throws Exception {
        show(true);
        engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, -120, 0);
        // Only xOffset is stored, in the static x.
        assertEquals(0.25f, SRWallpaperService.x, 0);

        // A press at (10, 10) and then a move to (40, 70); after the move the renderer's private
        // oldX holds 40, which is read by reflection.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        engine.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 70, 0));
        Object renderer = ((SRWallpaperService.SREngine) engine).renderer;
        Field oldX = renderer.getClass().getDeclaredField("oldX");
        oldX.setAccessible(true);
        assertEquals(40f, oldX.getFloat(renderer), 0);
    }
}
