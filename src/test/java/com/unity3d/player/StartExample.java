package com.unity3d.player;

import static com.unity3d.player.AndroidSystem.*;

import android.graphics.Insets;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.MotionEvent;
import android.view.WindowInsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Runs both services as Android would and prints what the Unity stand-in received. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void run() throws Exception {
    ShadowLog.stream = System.out;

    System.out.println("== Home-screen wallpaper shown");
    WallpaperActivity wallpaper = wallpaper();
    Engine home = engine(wallpaper, false);
    show(home);

    System.out.println("== Preview shown over it, with insets and a touch");
    Engine preview = engine(wallpaper, true);
    preview.onApplyWindowInsets(new WindowInsets.Builder()
        .setStableInsets(Insets.of(0, 24, 0, 48))
        .setInsets(WindowInsets.Type.systemGestures(), Insets.of(60, 0, 60, 0)).build());
    show(preview);
    long now = SystemClock.uptimeMillis();
    // x 540 lies outside the 60-pixel gesture insets on both sides, so the preview passes this
    // down on to the player.
    preview.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 540, 960, 0));

    System.out.println("== Both hidden");
    setVisible(preview, false);
    // Destroying the preview's surface hands the surface back to the home engine before that
    // engine is hidden in turn.
    preview.onSurfaceDestroyed(preview.getSurfaceHolder());
    setVisible(home, false);
    wallpaper.onDestroy();

    System.out.println("== Dream attached, started and stopped");
    DreamActivity dream = dream();
    dream.onDreamingStarted();
    dream.onDreamingStopped();
    dream.onDestroy();
  }
}
