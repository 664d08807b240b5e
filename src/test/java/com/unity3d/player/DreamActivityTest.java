/*
 * Checks one dream's whole life. Attaching puts the player's view in the window's content frame
 * and makes the dream interactive and fullscreen. Starting focuses and resumes the player and
 * sends a single non-preview state, stopping undoes both, and onDestroy destroys the player.
 */
package com.unity3d.player;

import static org.junit.Assert.*;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DreamActivityTest {
  @Test
  public void dreamRunsThePlayerWhileDreaming() {
    // The message list is static and shared by all tests, so it is cleared before the exact-list
    // check.
    UnityPlayerForActivityOrService.messages.clear();
    DreamActivity dream = AndroidSystem.dream();
    UnityPlayerForActivityOrService player = dream.mUnityPlayer;
    assertTrue(dream.isInteractive());
    assertTrue(dream.isFullscreen());
    assertSame(dream.getWindow().findViewById(android.R.id.content), player.getView().getParent());

    dream.onDreamingStarted();
    assertTrue(player.focused);
    assertTrue(player.running);
    assertEquals(List.of("AppController.ReceivePreviewState(false)"), UnityPlayerForActivityOrService.messages);

    dream.onDreamingStopped();
    assertFalse(player.focused);
    assertFalse(player.running);

    dream.onDestroy();
    assertTrue(player.destroyed);
  }
}
