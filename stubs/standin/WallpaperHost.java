/*
 * Stand-in for the system's part, the wallpaper picker and window manager, run under Robolectric
 * (the Android host here): it creates the service in the edition asked for (-Dedition=full or
 * free), its engine and a 480x800 surface, shows it for a few seconds, scrolls and touches once,
 * prints each second the frames drawn and the particles in the last frame, then hides and
 * destroys it.
 */
package standin;

import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.galvevo.SRdemo.SRWallpaperService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs its single test via JUnitCore, exiting 0 only if it passes.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(WallpaperHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws InterruptedException {
        SRWallpaperService.FullEdition = !"free".equals(System.getProperty("edition"));
        System.out.println((SRWallpaperService.FullEdition ? "Full" : "Free") + " edition on a 480x800 surface");
        SRWallpaperService service = Robolectric.setupService(SRWallpaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(null);
        engine.onSurfaceCreated(null);
        engine.onSurfaceChanged(null, PixelFormat.RGBA_8888, 480, 800);
        engine.onVisibilityChanged(true);
        for (int second = 1; second <= 5; second++) {
            Thread.sleep(1000);
            if (second == 2) {
                System.out.println("scroll to the second home screen");
                engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, -120, 0);
            }
            if (second == 3) {
                System.out.println("touch at 240,400");
                long now = SystemClock.uptimeMillis();
                // Only ACTION_DOWN is sent; a real gesture ends with ACTION_UP or ACTION_CANCEL.
                engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 400, 0));
            }
            System.out.println(second + " s: " + GLDevice.frames + " frames drawn, " + GLDevice.lastIndexCount / 6 + " particles in the last frame");
        }
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(null);
        engine.onDestroy();
        service.onDestroy();
    }
}
