/*
 * The start: shows the game page in a WebView and hands it the three native bridges, each locked to
 * the game host. onDestroy silences the bridges and ends their work.
 */
package com.nortarix.game.next;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public final class MainActivity extends Activity {
  static final String HOST = "game.example";
  /** A placeholder; the real OAuth web client id of the game replaces it. */
  static final String SERVER_CLIENT_ID = "000000000000-placeholder.apps.googleusercontent.com";

  private NativeGoogleAuth auth;
  private NativeLan lan;
  private NativeUpdates updates;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    setContentView(web);
    auth = new NativeGoogleAuth(this, web, HOST, SERVER_CLIENT_ID);
    lan = new NativeLan(this, web, HOST);
    updates = new NativeUpdates(this, web, HOST);
    web.addJavascriptInterface(auth, "NativeGoogleAuth");
    web.addJavascriptInterface(lan, "NativeLan");
    web.addJavascriptInterface(updates, "NativeUpdates");
    web.loadUrl("https://" + HOST + "/");
  }

  @Override
  protected void onDestroy() {
    auth.onActivityDestroyed();
    lan.destroy();
    updates.destroy();
    super.onDestroy();
  }
}
