/*
 * Runs one shared Unity player as a live wallpaper, where the system may create several engines,
 * such as the picker preview and the home-screen wallpaper. Each engine records its visibility
 * flag and surface holder in the service's fields, and UpdateVisibility combines them: it picks
 * the preview surface over the wallpaper surface, points the player's GL display at it or detaches
 * it, and resumes or pauses Unity. Visibility changes are posted through a Handler so that rapid
 * toggles collapse into one update. Window insets and filtered touch events are forwarded to Unity
 * as well.
 */
package com.unity3d.player;

import android.app.WallpaperColors;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

public class WallpaperActivity extends WallpaperService {

  /**
   * Every engine logs under one tag, so preview and wallpaper messages mix together in the log.
   */
  void Log(String message)
  {
    android.util.Log.d("WallpaperActivity", message);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    UnityPlayerActivity.isLiveWallpaper = true;
    UnityPlayerActivity.context = this;

    // Built with no looper argument, so it posts to the looper of the thread that runs onCreate.
    mHandler = new Handler();

    mUnityPlayer = new UnityPlayerForActivityOrService(this);

    // Kept as a single instance because removeCallbacks only removes posts of that same Runnable
    // object.
    updateVisibilityRunnable = this::UpdateVisibility;
  }

  @Override
  public void onDestroy() {
    // Pending visibility updates are dropped first, so none can reach the player after it is
    // destroyed.
    mHandler.removeCallbacksAndMessages(null);
    mUnityPlayer.destroy();
    super.onDestroy();
  }

  @Override
  public Engine onCreateEngine() {
    // Each call makes a new engine, but every engine writes into the same service-level flags and
    // holders.
    return new MyEngine();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    mUnityPlayer.configurationChanged(newConfig);
  }
  
  class MyEngine extends Engine {

    @Override
    public void onCreate(SurfaceHolder holder) {
      Log("Create");
      super.onCreate(holder);
      setTouchEventsEnabled(true);
      setOffsetNotificationsEnabled(false);
    }

    @Override
    public void onDestroy() {
      Log("Destroy");
      super.onDestroy();
    }

    @Override
    public void onApplyWindowInsets(WindowInsets insets) {
      super.onApplyWindowInsets(insets);

      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Only set from Q upward; onTouchEvent reads it only under the same version check.
        systemGestureInsets = insets.getSystemGestureInsets();
      }

      // Example: a stable top inset of 80 and bottom of 0 on P or later send 220 and 350 to Unity.
      int insetTop = insets.getStableInsetTop();

      // fixed extra offset added on top of the stable bottom inset
      int insetBottom = 350 + insets.getStableInsetBottom();

      int insetLeft = insets.getStableInsetLeft();
      int insetRight = insets.getStableInsetRight();

      // fixed extra offset to account for the notch
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        insetTop = insetTop + 140;

      // send to unity necessary computed information (especially inset top)
      UnityPlayerForActivityOrService.UnitySendMessage("AppController", "ReceiveInsetTop", Integer.toString(insetTop));
      UnityPlayerForActivityOrService.UnitySendMessage("AppController", "ReceiveInsetBottom", Integer.toString(insetBottom));
      UnityPlayerForActivityOrService.UnitySendMessage("AppController", "ReceiveInsetLeft", Integer.toString(insetLeft));
      UnityPlayerForActivityOrService.UnitySendMessage("AppController", "ReceiveInsetRight", Integer.toString(insetRight));
    }

    @Override
    public WallpaperColors onComputeColors() {

      // One colour is used for all three slots, so the system sees the wallpaper as black.
      Color black = Color.valueOf(Color.BLACK);
      return new WallpaperColors(black, black, black);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
      Log("SurfaceCreated");
      super.onSurfaceCreated(holder);
      SetMaximumFramerate(holder);
      // Only the flag and holder that match this engine's role are touched, so the other engine's
      // state stays as it was.
      if(isPreview()) {
        previewVisible = true;
        previewHolder = holder;
      }
      else {
        wallpaperVisible = true;
        wallpaperHolder = holder;
      }
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      Log("SurfaceChanged, width: " + width + ", height: " + height);
      super.onSurfaceChanged(holder, format, width, height);

      // Applied again because the surface behind the holder may be new after a change.
      SetMaximumFramerate(holder);

      if(isPreview()) {
        previewHolder = holder;
      }
      else {
        wallpaperHolder = holder;
      }

      // if we have a dormant preview, all visibility related should be handled by the preview
      // (discard visibility changes caused by changes in landscape or portrait)
      if(!isPreview() && previewVisible)
        return;

      // Called directly rather than posted, so the GL display moves to the new surface within this
      // callback.
      UpdateVisibility();
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
      Log("SurfaceDestroyed");
      super.onSurfaceDestroyed(holder);

      if (isPreview()) {
        // A null holder makes UpdateVisibility treat this role as hidden, even if its visible flag
        // is still true.
        previewHolder = null;
      }
      else {
        wallpaperHolder = null;
      }

      // if we have a dormant preview, all visibility related should be handled by the preview
      // (discard visibility changes caused by changes in landscape or portrait)
      if(!isPreview() && previewVisible)
        return;

      UpdateVisibility();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
      super.onVisibilityChanged(visible);

      if (isPreview() ) {
        previewVisible = visible;
      }
      else {
        wallpaperVisible = visible;
      }

      // if we have a dormant preview, all visibility related should be handled by the preview
      // (discard visibility changes caused by changes in landscape or portrait)
      if(!isPreview() && previewVisible)
        return;

      // Posted rather than called, so several visibility flips in one pass of the looper end in
      // one update that reads the final flags.
      UpdateVisibilityDelayed();
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
      super.onTouchEvent(event);

      // workaround because the system gesture area is considered part of the surface in the preview
      boolean sendEvent = true;

      if(isPreview() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Only ACTION_DOWN is filtered; move and up events always pass. Example: width 1080 with
        // 60 px gesture insets on each side accepts a down for x from 60 to 1020.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
          sendEvent = false;
          // is this a system gesture?
          float touchX = event.getX();
          int surfaceWidth = getSurfaceHolder().getSurfaceFrame().width();
          if(touchX >= systemGestureInsets.left && touchX <= surfaceWidth - systemGestureInsets.right)
            sendEvent = true;
        }
      }

      if(sendEvent)
        mUnityPlayer.injectEvent(event);
    }

    /**
     * Picks the display mode with the highest refresh rate and requests that rate for this
     * surface; on versions before S it does nothing. With modes at 60 and 120, 120 is chosen; the
     * strict comparison keeps the first of equal rates.
     */
    void SetMaximumFramerate(SurfaceHolder holder) {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        Context displayContext = getDisplayContext();
        if(displayContext == null)
          return;

        Display display = displayContext.getDisplay();
        if(display == null)
          return;

        Display.Mode[] modes = display.getSupportedModes();
        if(modes == null || modes.length == 0)
          return;

        float maxRate = 0;
        int maxRateId = -1;
        for(Display.Mode mode : modes) {
          if(mode.getRefreshRate() > maxRate) {
            maxRate = mode.getRefreshRate();
            maxRateId = mode.getModeId();
          }
        }

        // A mode id stays -1 only if no mode reports a rate above 0; the id is not otherwise used.
        if(maxRateId != -1)
          holder.getSurface().setFrameRate(maxRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT, Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS);
      }
    }

    int GetOrientation() {
      return 0;
    }

    Insets systemGestureInsets;
  }

  void UpdateVisibilityDelayed()
  {
    mHandler.removeCallbacks(updateVisibilityRunnable);
    mHandler.post(updateVisibilityRunnable);
  }

  void UpdateVisibility() {
    // A role counts as visible only while its flag is set and its surface still exists.
    boolean isPreviewVisible = this.previewVisible && previewHolder != null;
    boolean isWallpaperVisible = wallpaperVisible && wallpaperHolder != null;
    boolean isVisible = isPreviewVisible || isWallpaperVisible;

    Log("VisibilityChanged, isPreview: " + isPreviewVisible + ", isVisible: " + isVisible);

    SurfaceHolder activeHolder = null;

    // #1 preview holder gets priority over wallpaper holder
    if(isPreviewVisible)
      activeHolder = previewHolder;
    else if(isWallpaperVisible)
      activeHolder = wallpaperHolder;

    // #2 update the unity display; only detach it when a holder was previously in use
    if(activeHolder == null) {
      // Detaching happens only on the transition from a surface to none, not on every hidden
      // update.
      if(currentHolder != null)
        mUnityPlayer.updateGLDisplay(0, null);
    }
    else {
        mUnityPlayer.updateGLDisplay(0, activeHolder.getSurface());
    }

    // set the current holder
    currentHolder = activeHolder;

    // #3 react to visibility change
    if(isVisible) {
      // String concatenation sends "true" or "false", telling Unity whether the preview is the one
      // showing.
      UnityPlayerForActivityOrService.UnitySendMessage("AppController", "ReceivePreviewState", "" + isPreviewVisible);

      mUnityPlayer.resumeUnity();
      mUnityPlayer.windowFocusChanged(true);
    }
    else {
      mUnityPlayer.pauseUnity();
      mUnityPlayer.windowFocusChanged(false);
    }
  }

  UnityPlayerForActivityOrService mUnityPlayer;

  /**
   * Written by whichever engine is not a preview.
   */
  boolean wallpaperVisible;
  boolean previewVisible;

  SurfaceHolder wallpaperHolder;
  SurfaceHolder previewHolder;

  /**
   * Surface last handed to the player, or null after a detach; used to detect the transition to no
   * surface.
   */
  SurfaceHolder currentHolder;

  Handler mHandler;
  Runnable updateVisibilityRunnable;
}
