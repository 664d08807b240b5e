/*
 * Keeps two static fields shared by every caller in the process, a wallpaper flag and a context;
 * nothing here sets them.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;

/** Holds the state that the wallpaper and the dream set before the Unity player is built. */
public class UnityPlayerActivity extends Activity {
  public static boolean isLiveWallpaper;
  public static Context context;
}
