/*
 * Connects a page's LAN play to a LanTransport that either hosts or joins, and streams its events
 * back to window.__zamaLan. Page calls pass through ui(), which runs them on the UI thread only
 * while the WebView shows the expected HTTPS host. Every cancel bumps an epoch counter, and events
 * from a stopped or replaced transport carry an old value and are dropped. Outgoing messages are
 * filtered, then written in order on one background thread.
 */
package com.nortarix.game.next;

import android.app.Activity;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeLan {
  private final Activity activity;
  private final WebView web;
  private final String host;
  /**
   * A single thread with a 16-slot queue keeps sends ordered and off the UI thread. When the queue
   * is full, execute throws RejectedExecutionException, and the catch in send turns that into
   * cancel().
   */
  private final ThreadPoolExecutor sends =
      new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(16));
  private LanTransport transport;
  /**
   * Listeners and send tasks capture this value; their events are delivered only while it still
   * matches.
   */
  private int epoch;
  private volatile boolean destroyed;

  public NativeLan(Activity activity, WebView web, String host) {
    this.activity = activity;
    this.web = web;
    this.host = host;
  }

  private boolean allowed() {
    if (destroyed) return false;
    // A null URL parses to a Uri with no scheme, so it is refused.
    Uri uri = Uri.parse(web.getUrl() == null ? "" : web.getUrl());
    return "https".equals(uri.getScheme()) && host.equals(uri.getHost())
        && (uri.getPort() == -1 || uri.getPort() == 443);
  }

  private void ui(final Runnable task) {
    activity.runOnUiThread(new Runnable() { public void run() { if (allowed()) task.run(); } });
  }

  @JavascriptInterface public void startHost() { ui(new Runnable() { public void run() { start(true, null, 0, null); } }); }

  @JavascriptInterface public void joinHost(final String address, final int port, final String key) {
    ui(new Runnable() { public void run() { start(false, address, port, key); } });
  }

  @JavascriptInterface public void stop() { ui(new Runnable() { public void run() { cancel(); } }); }

  @JavascriptInterface public void send(final String body) {
    // Checked on the calling thread: null bodies and bodies over 4096 chars are dropped with no
    // event.
    if (body == null || body.length() > 4096) return;
    ui(new Runnable() {
      public void run() {
        if (transport == null) return;
        final LanTransport target = transport;
        final int generation = epoch;
        try {
          JSONObject object = new JSONObject(body);
          String tag = object.optString("t");
          // Only these t tags with at most 24 top-level keys are sent, and other messages are
          // dropped quietly. Text that is not JSON reaches the catch and ends the session.
          if (!Arrays.asList("s", "chat", "shot", "seat", "gx", "rtc").contains(tag)
              || object.length() > 24) return;
          sends.execute(new Runnable() {
            public void run() {
              // The failure is reported under the captured generation, so it is ignored if a newer
              // session has started.
              try { target.send(body); } catch (Exception e) {
                emit(generation, "ended", "LAN send failed. Offline play continues.");
                target.close();
              }
            }
          });
        } catch (Exception ignored) { cancel(); }
      }
    });
  }

  private void start(boolean hostMode, String address, int port, String key) {
    // Closing the previous transport bumps epoch first, so the captured generation belongs only to
    // the new transport.
    cancel();
    final int generation = epoch;
    transport = new LanTransport(new LanTransport.Listener() {
      public void hosting(int hostPort, String hostKey) {
        JSONObject object = new JSONObject();
        JSONArray addresses = new JSONArray();
        try {
          Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
          while (interfaces.hasMoreElements()) {
            NetworkInterface item = interfaces.nextElement();
            // Collects the addresses that LanTransport.privateAddress accepts on up, non-loopback
            // interfaces. If enumeration throws, hosting is emitted with an empty object.
            if (!item.isUp() || item.isLoopback()) continue;
            Enumeration<InetAddress> inetAddresses = item.getInetAddresses();
            while (inetAddresses.hasMoreElements()) {
              String value = inetAddresses.nextElement().getHostAddress();
              if (LanTransport.privateAddress(value)) addresses.put(value);
            }
          }
          object.put("port", hostPort);
          object.put("key", hostKey);
          object.put("addresses", addresses);
        } catch (Exception ignored) {}
        emit(generation, "hosting", object);
      }
      public void connected() { emit(generation, "connected", ""); }
      public void message(String body) { try { emit(generation, "data", new JSONObject(body)); } catch (Exception ignored) {} }
      public void ended(String reason) { emit(generation, "ended", reason); }
    });
    if (hostMode) transport.host(); else transport.join(address, port, key);
  }

  private void emit(final int generation, final String type, final Object data) {
    try {
      final JSONObject event = new JSONObject();
      event.put("type", type);
      event.put("data", data);
      final String json = event.toString();
      activity.runOnUiThread(new Runnable() {
        public void run() {
          // Runs on the UI thread, where epoch changes, so the comparison sees the current
          // session.
          if (allowed() && generation == epoch)
            web.evaluateJavascript("window.__zamaLan&&window.__zamaLan(" + json + ")", null);
        }
      });
    } catch (Exception ignored) {}
  }

  public void cancel() {
    epoch++;
    LanTransport old = transport;
    transport = null;
    if (old != null) old.close();
    // Queued sends for the old transport are discarded; a send already running finishes under its
    // old generation.
    sends.getQueue().clear();
  }

  public void destroy() { destroyed = true; cancel(); sends.shutdownNow(); }
}
