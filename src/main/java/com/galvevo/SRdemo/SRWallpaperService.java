/*
 * Runs the wallpaper: each engine builds the edition's renderer and draws through a
 * MatrixTrackingGL wrapper, while the service mirrors the stored settings into public static
 * fields that the renderers read. onCreate loads every setting once and registers for changes,
 * each change rereads all keys, and onDestroy unregisters. Touches go to the renderer, and the
 * home-screen offset goes to x.
 */
package com.galvevo.SRdemo;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.galvevo.MatrixTracker.MatrixTrackingGL;

import net.rbgrn.gl.GLWallpaperService;

/**
 * The live wallpaper. Its settings live in these static fields, which the renderers read each
 * frame; they follow the default SharedPreferences that the settings screen writes, under keys
 * named as the fields.
 */
public class SRWallpaperService extends GLWallpaperService implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** The full edition (SRRendererFull, xml/wpsettingsfull) or the free one. */
    public static boolean FullEdition = true;

    /**
     * Numeric settings are kept in the preferences as strings and are parsed into these ints.
     */
    public static boolean FireballEnableSettings = true;
    public static int FireballColorSettings = 0;
    public static int FireballFlameSettings = 50;
    public static String FireballMoveSettings = "randomMove";
    public static int FireballCountSettings = 1;
    public static int FireballSizeSettings = 50;
    public static int FireballSpeedSettings = 50;
    public static String StarsColorSettings = "rainbow";
    public static int StarsSpeedSettings = 50;
    public static boolean StarsFollowLRSettings = false;
    /** The home screen's horizontal offset, 0 to 1. */
    public static float x = 0.5f;

    private SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

        // A null key rereads every setting, so stored values are loaded before the first frame;
        // the listener alone only fires on later writes.
        onSharedPreferenceChanged(prefs, null);
    }

    @Override
    public void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences p, String key) {
        // The key argument is ignored. Each read falls back to the field's current value, so a key
        // never stored keeps what the field holds now; a stored numeric string that does not parse
        // throws NumberFormatException.
        FireballEnableSettings = p.getBoolean("FireballEnableSettings", FireballEnableSettings);
        FireballColorSettings = Integer.parseInt(p.getString("FireballColorSettings", "" + FireballColorSettings));
        FireballFlameSettings = Integer.parseInt(p.getString("FireballFlameSettings", "" + FireballFlameSettings));
        FireballMoveSettings = p.getString("FireballMoveSettings", FireballMoveSettings);
        FireballCountSettings = Integer.parseInt(p.getString("FireballCountSettings", "" + FireballCountSettings));
        FireballSizeSettings = Integer.parseInt(p.getString("FireballSizeSettings", "" + FireballSizeSettings));
        FireballSpeedSettings = Integer.parseInt(p.getString("FireballSpeedSettings", "" + FireballSpeedSettings));
        StarsColorSettings = p.getString("StarsColorSettings", StarsColorSettings);
        StarsSpeedSettings = Integer.parseInt(p.getString("StarsSpeedSettings", "" + StarsSpeedSettings));
        StarsFollowLRSettings = p.getBoolean("StarsFollowLRSettings", StarsFollowLRSettings);
    }

    @Override
    public Engine onCreateEngine() {
        return new SREngine();
    }

    class SREngine extends GLEngine {
        final Renderer renderer;

        SREngine() {
            // The edition is read once per engine, so changing FullEdition later only affects
            // engines created afterwards.
            renderer = FullEdition ? new SRRendererFull(SRWallpaperService.this) : new SRRendererFree(SRWallpaperService.this);
            // With this wrapper the renderer receives the proxy GL, so MatrixGetter can reach the
            // tracked matrices through its invocation handler.
            setGLWrapper(MatrixTrackingGL::wrap);
            setRenderer(renderer);
            setTouchEventsEnabled(true);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // The constructor only ever builds one of these two classes, so one of the casts
            // always holds.
            if (renderer instanceof SRRendererFull) {
                ((SRRendererFull) renderer).onTouchEvent(event);
            } else {
                ((SRRendererFree) renderer).onTouchEvent(event);
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // Only xOffset is kept; the vertical offset, the steps and the pixel offsets are
            // ignored.
            x = xOffset;
        }
    }
}
