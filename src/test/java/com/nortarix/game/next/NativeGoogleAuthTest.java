/*
 * Drives the sign-in bridge the way the page would, with accounts added through Robolectric's
 * AccountManager shadow. Each result is read from the script that the bridge evaluates in the
 * WebView. start() gives each test a freshly launched activity.
 */
package com.nortarix.game.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Google sign-in and sign-out, through the bridge that the start registers. */
@RunWith(RobolectricTestRunner.class)
public class NativeGoogleAuthTest {
  private GamePage page;
  private NativeGoogleAuth auth;

  @Before
  public void start() {
    page = new GamePage();
    auth = page.bridge("NativeGoogleAuth");
  }

  @Test
  public void signInGivesTheAccountsIdToken() throws Exception {
    // The provider reads accounts of type com.google, so this account is the one sign-in returns.
    shadowOf(AccountManager.get(page.activity)).addAccount(new Account("player@example.com", "com.google"));
    assertEquals("1", auth.nativeAuthVersion());
    auth.startGoogleSignIn();
    JSONObject result = page.await("result");
    assertTrue(result.getBoolean("ok"));
    // An ID token is header.claims.signature in base64url, so index 1 is the claims JSON. Decoding
    // it checks that email names the added account and that aud is the client id the activity
    // passed in.
    String claims = result.getString("idToken").split("\\.")[1];
    JSONObject token = new JSONObject(new String(Base64.getUrlDecoder().decode(claims), StandardCharsets.UTF_8));
    assertEquals("player@example.com", token.getString("email"));
    assertEquals(MainActivity.SERVER_CLIENT_ID, token.getString("aud"));
  }

  @Test
  public void signInWithoutAccountIsNoAccount() throws Exception {
    // No account is added here, so the result must carry ok false and error no_account.
    auth.startGoogleSignIn();
    JSONObject result = page.await("result");
    assertFalse(result.getBoolean("ok"));
    assertEquals("no_account", result.getString("error"));
  }

  @Test
  public void anotherHostsPageGetsNoEvent() {
    shadowOf(AccountManager.get(page.activity)).addAccount(new Account("player@example.com", "com.google"));
    // Once the page is on another host, neither call may reach it, even though an account exists,
    // so script() stays null.
    page.web.loadUrl("https://other.example/");
    auth.startGoogleSignIn();
    auth.clearGoogleSession();
    assertNull(page.script());
  }

  @Test
  public void signOutClearsTheSession() throws Exception {
    // Clearing needs no earlier sign-in: a fresh page still gets a cleared event with ok true.
    auth.clearGoogleSession();
    assertTrue(page.await("cleared").getBoolean("ok"));
  }
}
