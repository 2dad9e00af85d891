package com.nortarix.game.next;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;

/** The start Activity launched under Robolectric, seen as its page sees it. */
final class GamePage {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView web;

  GamePage() {
    // A device without the framework's credential service, so Credential Manager uses the
    // provider that the manifest names.
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @SuppressWarnings("unchecked")
  <T> T bridge(String name) {
    return (T) shadowOf(web).getJavascriptInterface(name);
  }

  /** The last script that the app ran in the page, after the main looper has run what it holds. */
  String script() {
    idle();
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  /** Waits for the page's callback to get an event of this type, and gives it. */
  JSONObject await(String type) throws Exception {
    String script = until(() -> {
      String last = script();
      return last != null && last.contains("{\"type\":\"" + type + "\"") ? last : null;
    });
    return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf(')')));
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Polls check for up to ten seconds, until it gives a value. */
  static <T> T until(Supplier<T> check) throws InterruptedException {
    for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
      T value = check.get();
      if (value != null) return value;
    }
    throw new AssertionError("timed out");
  }
}
