/*
 * Launches the app under Robolectric and checks that it loads the game host's page with JavaScript
 * enabled and registers all three bridges. After the activity is destroyed, the LAN and update
 * bridges must put nothing into the page and show no dialog.
 */
package com.nortarix.game.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start of the app; also the README's start command, which launches the app in Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startShowsGamePageWithBridgesUntilDestroyed() throws Exception {
    GamePage page = new GamePage();
    assertEquals("https://game.example/", page.web.getUrl());
    assertTrue(page.web.getSettings().getJavaScriptEnabled());
    assertTrue(page.bridge("NativeGoogleAuth") instanceof NativeGoogleAuth);
    NativeLan lan = page.bridge("NativeLan");
    NativeUpdates updates = page.bridge("NativeUpdates");

    page.controller.pause().stop().destroy();
    lan.startHost();
    updates.checkForUpdate();
    // Half a second gives any background work the bridges started time to reach the page or a
    // dialog, so the two null checks below test for silence.
    Thread.sleep(500);
    assertNull(page.script());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
}
