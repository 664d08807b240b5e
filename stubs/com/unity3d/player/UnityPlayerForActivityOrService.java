// Stand-in for the Unity engine's player, which is not rebuilt here: it draws nothing and only
// keeps and logs what the services tell it, so that a run and a test can see it.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class UnityPlayerForActivityOrService {
  static final String TAG = "Unity";

  /** Messages sent to Unity objects, in order, as "object.method(argument)". */
  public static final List<String> messages = new ArrayList<>();

  public final List<MotionEvent> events = new ArrayList<>();
  public Surface surface;
  public boolean running;
  public boolean focused;
  public Configuration configuration;
  public boolean destroyed;
  final View view;

  public UnityPlayerForActivityOrService(Context context) {
    view = new View(context);
  }

  /**
   * Records and logs the message instead of passing it on to a Unity object as the real native
   * UnitySendMessage does.
   */
  public static void UnitySendMessage(String object, String method, String argument) {
    String message = object + "." + method + "(" + argument + ")";
    Log.i(TAG, "UnitySendMessage " + message);
    messages.add(message);
  }

  public View getView() {
    return view;
  }

  public void updateGLDisplay(int display, Surface surface) {
    Log.i(TAG, "updateGLDisplay " + display + " " + surface);
    this.surface = surface;
  }

  public void resumeUnity() {
    Log.i(TAG, "resumeUnity");
    running = true;
  }

  public void pauseUnity() {
    Log.i(TAG, "pauseUnity");
    running = false;
  }

  public void resume() {
    Log.i(TAG, "resume");
    running = true;
  }

  public void pause() {
    Log.i(TAG, "pause");
    running = false;
  }

  public void windowFocusChanged(boolean focused) {
    Log.i(TAG, "windowFocusChanged " + focused);
    this.focused = focused;
  }

  public boolean injectEvent(MotionEvent event) {
    Log.i(TAG, "injectEvent " + event);
    events.add(MotionEvent.obtain(event));
    return true;
  }

  public void configurationChanged(Configuration configuration) {
    Log.i(TAG, "configurationChanged " + configuration);
    this.configuration = configuration;
  }

  public void destroy() {
    Log.i(TAG, "destroy");
    destroyed = true;
  }
}
