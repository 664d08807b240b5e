package com.unity3d.player;

import static android.os.Looper.getMainLooper;
import static com.unity3d.player.AndroidSystem.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperColors;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.service.dreams.DreamService;
import android.service.wallpaper.WallpaperService;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowInsets;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WallpaperActivityTest {
  static final List<String> messages = UnityPlayerForActivityOrService.messages;
  static final String PREVIEW_FALSE = "AppController.ReceivePreviewState(false)";

  WallpaperActivity service;
  UnityPlayerForActivityOrService player;
  Engine home;

  @Before
  public void setUp() throws Exception {
    messages.clear();
    service = wallpaper();
    player = service.mUnityPlayer;
    home = engine(service, false);
  }

  @Test
  public void manifestDeclaresBothServices() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    PackageManager packages = context.getPackageManager();
    ResolveInfo wallpaper = packages.queryIntentServices(
        new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
    // Building WallpaperInfo also requires the service's wallpaper meta-data to parse, so this
    // checks more than the class name.
    assertEquals(WallpaperActivity.class.getName(), new WallpaperInfo(context, wallpaper).getServiceName());
    assertEquals(DreamActivity.class.getName(),
        packages.queryIntentServices(new Intent(DreamService.SERVICE_INTERFACE), 0).get(0).serviceInfo.name);
  }

  @Test
  public void homeScreenShownThenHidden() {
    show(home);
    assertSame(home.getSurfaceHolder().getSurface(), player.surface);
    assertTrue(player.running);
    assertTrue(player.focused);
    assertEquals(PREVIEW_FALSE, messages.get(messages.size() - 1));

    setVisible(home, false);
    assertNull(player.surface);
    assertFalse(player.running);
    assertFalse(player.focused);
  }

  @Test
  public void visibilityIsAppliedOnceOnTheNextLooperPass() {
    home.onSurfaceCreated(home.getSurfaceHolder());
    home.onVisibilityChanged(false);
    home.onVisibilityChanged(true);
    // Two changes before the looper runs send nothing yet. After the idle there is exactly one
    // state message, so the pending change is replaced rather than queued.
    assertTrue(messages.isEmpty());
    shadowOf(getMainLooper()).idle();
    assertEquals(List.of(PREVIEW_FALSE), messages);
  }

  @Test
  public void displayIsDetachedOnlyOnce() {
    // Hiding before any surface exists and hiding an engine that is already hidden must not detach
    // again; only the hide that follows show() logs a null surface.
    setVisible(home, false);
    show(home);
    setVisible(home, false);
    setVisible(home, false);
    assertEquals(1, ShadowLog.getLogsForTag("Unity").stream()
        .filter(log -> log.msg.equals("updateGLDisplay 0 null")).count());
  }

  @Test
  public void previewTakesOverAndGivesBackTheSurface() throws Exception {
    show(home);
    Engine preview = engine(service, true);
    show(preview);
    assertSame(preview.getSurfaceHolder().getSurface(), player.surface);
    assertEquals("AppController.ReceivePreviewState(true)", messages.get(messages.size() - 1));

    messages.clear();
    // While the preview owns the surface, the home engine's resize and becoming visible must send
    // nothing and leave the surface alone.
    home.onSurfaceChanged(home.getSurfaceHolder(), PixelFormat.RGBA_8888, 1920, 1080);
    setVisible(home, true);
    assertTrue(messages.isEmpty());

    // Losing the preview's surface gives the home surface back and sends the non-preview state
    // exactly once.
    preview.onSurfaceDestroyed(preview.getSurfaceHolder());
    assertSame(home.getSurfaceHolder().getSurface(), player.surface);
    assertEquals(List.of(PREVIEW_FALSE), messages);
  }

  @Test
  public void insetsAreSentWithTheirOffsets() {
    home.onApplyWindowInsets(new WindowInsets.Builder().setStableInsets(Insets.of(10, 20, 30, 40)).build());
    // Top and bottom arrive raised by 140 and 350 (20 to 160, 40 to 390), while left and right
    // pass unchanged, in the order top, bottom, left, right.
    assertEquals(List.of("AppController.ReceiveInsetTop(160)", "AppController.ReceiveInsetBottom(390)",
        "AppController.ReceiveInsetLeft(10)", "AppController.ReceiveInsetRight(30)"), messages);
  }

  @Test
  public void previewDropsDownsInsideTheSideGestureInsets() throws Exception {
    WindowInsets insets = new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemGestures(), Insets.of(60, 0, 60, 0)).build();
    Engine preview = engine(service, true);
    // Preview first, then home. The preview drops the downs at 30 (under the left 60) and at 1050
    // (past 1080 minus 60) but keeps the down at 540 and the move at 1050, because only downs are
    // filtered. Home keeps all four, which gives the expected 540, 1050, then 30, 1050, 540, 1050.
    for (Engine engine : List.of(preview, home)) {
      engine.onApplyWindowInsets(insets);
      touch(engine, MotionEvent.ACTION_DOWN, 30);
      touch(engine, MotionEvent.ACTION_DOWN, 1050);
      touch(engine, MotionEvent.ACTION_DOWN, 540);
      touch(engine, MotionEvent.ACTION_MOVE, 1050);
    }
    assertEquals(List.of(540f, 1050f, 30f, 1050f, 540f, 1050f),
        player.events.stream().map(MotionEvent::getX).collect(Collectors.toList()));
  }

  static void touch(Engine engine, int action, float x) {
    long now = SystemClock.uptimeMillis();
    // Only x and the action vary; y is fixed at 100 and the meta state at 0.
    engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
  }

  @Test
  public void colorsAreBlack() {
    WallpaperColors colors = home.onComputeColors();
    for (Color color : List.of(colors.getPrimaryColor(), colors.getSecondaryColor(), colors.getTertiaryColor()))
      assertEquals(Color.BLACK, color.toArgb());
  }

  @Test
  public void surfaceAsksForTheHighestRateOnlyIfSeamless() throws Exception {
    // The modes are listed out of order, so the highest rate has to be searched for rather than
    // taken from the end.
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
        new Display.Mode(1, 1080, 1920, 60), new Display.Mode(2, 1080, 1920, 120), new Display.Mode(3, 1080, 1920, 90));
    Engine engine = engine(service, false);
    float[] asked = new float[3];
    // Swaps the holder's surface for one that records every setFrameRate call.
    engine.getSurfaceHolder().getClass().getField("mSurface").set(engine.getSurfaceHolder(), new Surface() {
      @Override
      public void setFrameRate(float rate, int compatibility, int strategy) {
        // Rates add up, so repeated calls show in the total; the other two slots keep the last
        // call's values.
        asked[0] += rate;
        asked[1] = compatibility;
        asked[2] = strategy;
      }
    });
    engine.onSurfaceCreated(engine.getSurfaceHolder());
    engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 1080, 1920);
    // 240 means two calls, each asking 120, the highest of 60, 120 and 90. A single call or a
    // lower rate would not sum to 240.
    assertArrayEquals(new float[] {240, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT,
        Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS}, asked, 0);
  }

  @Test
  public void configurationReachesUnityAndDestroyDropsThePendingUpdate() {
    Configuration configuration = new Configuration();
    service.onConfigurationChanged(configuration);
    assertSame(configuration, player.configuration);

    home.onSurfaceCreated(home.getSurfaceHolder());
    home.onVisibilityChanged(true);
    // Destroy runs after the visibility change was posted but before the looper runs it.
    service.onDestroy();
    shadowOf(getMainLooper()).idle();
    assertTrue(player.destroyed);
    assertNull(player.surface);
    // The pending visibility update was dropped, so no state message was sent after destroy.
    assertTrue(messages.isEmpty());
  }
}
