/*
 * Runs the Unity player as an Android daydream screensaver. onCreate builds the player,
 * onAttachedToWindow shows its view fullscreen and interactive, and starting or stopping the dream
 * resumes or pauses it, with AppController told this is not a preview.
 */
package com.unity3d.player;

import android.service.dreams.DreamService;

public class DreamActivity extends DreamService {
  
  @Override
  public void onCreate() {
    super.onCreate();

    // Set before the player is constructed, so both statics are in place when its constructor
    // runs.
    UnityPlayerActivity.isLiveWallpaper = true;
    UnityPlayerActivity.context = this;

    mUnityPlayer = new UnityPlayerForActivityOrService(getApplicationContext());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mUnityPlayer.destroy();
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    setInteractive(true);
    setFullscreen(true);
    setContentView(mUnityPlayer.getView());
  }

  @Override
  public void onDreamingStarted() {
    super.onDreamingStarted();

    mUnityPlayer.windowFocusChanged(true);
    mUnityPlayer.resume();

    UnityPlayerForActivityOrService.UnitySendMessage("AppController", "ReceivePreviewState", "false");
  }

  @Override
  public void onDreamingStopped() {
    super.onDreamingStopped();

    mUnityPlayer.windowFocusChanged(false);
    mUnityPlayer.pause();
  }

  UnityPlayerForActivityOrService mUnityPlayer;
}
