package com.nortarix.game.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1; also the README's start command, which launches the app in Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startShowsGamePageWithBridgesUntilDestroyed() {
    GamePage page = new GamePage();
    assertEquals("https://game.example/", page.web.getUrl());
    assertTrue(page.web.getSettings().getJavaScriptEnabled());
    NativeGoogleAuth auth = page.bridge("NativeGoogleAuth");
    assertTrue(page.bridge("NativeLan") instanceof NativeLan);
    assertTrue(page.bridge("NativeUpdates") instanceof NativeUpdates);

    page.controller.pause().stop().destroy();
    auth.startGoogleSignIn();
    auth.clearGoogleSession();
    assertNull(page.script());
  }
}
