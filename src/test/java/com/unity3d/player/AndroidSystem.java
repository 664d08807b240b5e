/*
 * Test helpers that stand in for the Android system and make the lifecycle calls it would make to
 * WallpaperActivity and DreamActivity. wallpaper() and dream() build the services. engine() must
 * run on a wallpaper before show() or setVisible(), because it fills in the wrapper, display
 * context and surface frame that the engine's callbacks read. setVisible() idles the main looper
 * after each change, so visibility work posted there has run by the time it returns.
 */
package com.unity3d.player;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.Display;
import android.view.SurfaceHolder;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import sun.misc.Unsafe;

/**
 * Plays the system's side of a live wallpaper and of a dream, which Robolectric leaves out: it
 * creates the services, attaches engines and gives the dream its window.
 */
class AndroidSystem {
  static WallpaperActivity wallpaper() {
    return Robolectric.setupService(WallpaperActivity.class);
  }

  /** An engine from onCreateEngine(), attached as the home-screen engine or as a preview. */
  static Engine engine(WallpaperActivity service, boolean preview) throws Exception {
    Engine engine = service.onCreateEngine();
    // Unsafe.allocateInstance builds the wrapper without running a constructor, so none of its
    // fields are set except mIsPreview, which Engine.isPreview() reads through mIWallpaperEngine.
    Unsafe unsafe = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
    Object wrapper = unsafe.allocateInstance(
        Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
    ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
    ReflectionHelpers.setField(Engine.class, engine, "mIWallpaperEngine", wrapper);
    Display display = service.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
    // Gives the engine a context for the default display, which getDisplayContext() would
    // otherwise leave null.
    ReflectionHelpers.setField(Engine.class, engine, "mDisplayContext", service.createDisplayContext(display));
    engine.onCreate(engine.getSurfaceHolder());
    // Portrait 1080 by 1920 frame, the same size show() later reports, so code reading
    // getSurfaceFrame() sees a real screen size; the 60-pixel side gesture insets in the tests are
    // measured against this width.
    engine.getSurfaceHolder().getSurfaceFrame().set(0, 0, 1080, 1920);
    return engine;
  }

  /** Creates and sizes the engine's surface, then shows the engine. */
  static void show(Engine engine) {
    SurfaceHolder holder = engine.getSurfaceHolder();
    engine.onSurfaceCreated(holder);
    engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
    setVisible(engine, true);
  }

  static void setVisible(Engine engine, boolean visible) {
    engine.onVisibilityChanged(visible);
    // Runs whatever the visibility change posted to the main looper.
    shadowOf(getMainLooper()).idle();
  }

  /** A dream attached to an activity's window, as the dream manager would attach it. */
  static DreamActivity dream() {
    DreamActivity dream = Robolectric.setupService(DreamActivity.class);
    // Replaces the dream's window with a set-up activity's window, so getWindow() and its
    // android.R.id.content frame exist; onAttachedToWindow() is then called by hand.
    ReflectionHelpers.setField(dream, "mWindow", Robolectric.buildActivity(Activity.class).setup().get().getWindow());
    dream.onAttachedToWindow();
    return dream;
  }
}
