/*
 * Lets a page in the WebView sign in with Google through Android Credential Manager and get back
 * only an ID token. JavaScript calls arrive on a WebView binder thread and move to the UI thread.
 * There the current URL is checked against the expected HTTPS host before an async request starts,
 * and its callbacks run on the main looper. Every outcome becomes a small JSON event passed to
 * window.__zamaNativeGoogleAuth. onActivityDestroyed silences all later delivery and cancels a
 * pending request.
 */
package com.nortarix.game.next;

import android.app.Activity;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Native Credential Manager sign-in for the Google account picker.
 *
 * The page calls an origin-locked bridge and receives only the Google ID token
 * produced by Android Credential Manager. The page origin is re-checked before
 * every callback reaches the WebView again.
 */
public final class NativeGoogleAuth {
  /**
   * The page defines this global function to receive events; if it is absent, the injected script
   * does nothing.
   */
  private static final String CALLBACK = "__zamaNativeGoogleAuth";

  private final Activity activity;
  private final WebView web;
  private final String expectedHost;
  private final String serverClientId;
  private final CredentialManager credentialManager;
  /**
   * Posts to the main looper, so Credential Manager callbacks, and the inFlight writes they make,
   * run on the UI thread.
   */
  private final Executor mainExecutor;
  /**
   * One signal serves the object's whole life; once cancelled it is never reset.
   */
  private final CancellationSignal cancellationSignal = new CancellationSignal();

  private volatile boolean destroyed;
  /**
   * Set before a request starts and cleared in both of its callbacks, so a second tap while the
   * picker is open cannot stack a second request.
   */
  private volatile boolean inFlight;

  public NativeGoogleAuth(Activity activity, WebView web, String expectedHost, String serverClientId) {
    this.activity = activity;
    this.web = web;
    this.expectedHost = expectedHost;
    this.serverClientId = serverClientId;
    this.credentialManager = CredentialManager.create(activity);
    final Handler handler = new Handler(Looper.getMainLooper());
    this.mainExecutor = new Executor() {
      @Override
      public void execute(Runnable runnable) {
        handler.post(runnable);
      }
    };
  }

  @JavascriptInterface
  public String nativeAuthVersion() {
    return "1";
  }

  @JavascriptInterface
  public void startGoogleSignIn() {
    // Reading web.getUrl() and starting the picker must happen on the UI thread, not the binder
    // thread the bridge is called on.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        startGoogleSignInOnUi();
      }
    });
  }

  @JavascriptInterface
  public void clearGoogleSession() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (destroyed || !pageIsGame()) return;
        // Success sends {"type":"cleared","ok":true}; failure sends ok false with error
        // clear_failed and the exception message.
        credentialManager.clearCredentialStateAsync(new ClearCredentialStateRequest(),
            null, mainExecutor, new CredentialManagerCallback<Void, ClearCredentialException>() {
              @Override
              public void onResult(Void result) {
                deliverSimple("cleared", true, null, null);
              }

              @Override
              public void onError(ClearCredentialException e) {
                deliverSimple("cleared", false, "clear_failed", String.valueOf(e.getMessage()));
              }
            });
      }
    });
  }

  /**
   * After this runs no event reaches the page, and a pending picker request is cancelled.
   */
  public void onActivityDestroyed() {
    destroyed = true;
    cancellationSignal.cancel();
  }

  private void startGoogleSignInOnUi() {
    // A destroyed activity, a foreign page and an empty serverClientId all give the same
    // wrong_origin result.
    if (destroyed || !pageIsGame() || serverClientId.length() == 0) {
      deliverSimple("result", false, "wrong_origin", "Google sign-in is only available on the game page.");
      return;
    }
    // A duplicate call returns without any event; the first request's callback answers the page.
    if (inFlight) return;
    inFlight = true;

    // Offers every Google account on the device, not only accounts that signed in before.
    GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
        .setServerClientId(serverClientId)
        .setFilterByAuthorizedAccounts(false)
        .build();
    GetCredentialRequest request = new GetCredentialRequest.Builder()
        .addCredentialOption(googleIdOption)
        .build();
    credentialManager.getCredentialAsync(activity, request, cancellationSignal, mainExecutor,
        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
          @Override
          public void onResult(GetCredentialResponse result) {
            inFlight = false;
            handleCredential(result.getCredential());
          }

          @Override
          public void onError(GetCredentialException e) {
            inFlight = false;
            // A dismissed picker maps to cancelled, no usable account to no_account, and anything
            // else to google_sign_in_failed with the exception message.
            if (e instanceof GetCredentialCancellationException) {
              deliverSimple("result", false, "cancelled", null);
            } else if (e instanceof NoCredentialException) {
              deliverSimple("result", false, "no_account", "No Google account on this device. Add one in Android Settings, then try again.");
            } else {
              deliverSimple("result", false, "google_sign_in_failed", String.valueOf(e.getMessage()));
            }
          }
        });
  }

  private void handleCredential(Credential credential) {
    // Only a CustomCredential of the Google ID token type is accepted; any other credential
    // reports unexpected_credential with its type as the message.
    if (credential instanceof CustomCredential
        && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
      try {
        GoogleIdTokenCredential googleCredential =
            GoogleIdTokenCredential.createFrom(credential.getData());
        deliverSimple("result", true, null, null, googleCredential.getIdToken());
      } catch (Exception e) {
        deliverSimple("result", false, "parse_failed", String.valueOf(e.getMessage()));
      }
    } else {
      deliverSimple("result", false, "unexpected_credential", String.valueOf(credential.getType()));
    }
  }

  private boolean pageIsGame() {
    if (destroyed || activity.isFinishing()) return false;
    String currentUrl = web.getUrl();
    if (currentUrl == null) return false;
    Uri uri = Uri.parse(currentUrl);
    return "https".equals(uri.getScheme())
        && expectedHost.equals(uri.getHost())
        && (uri.getPort() == -1 || uri.getPort() == 443);
  }

  private void deliverSimple(String type, boolean ok, String error, String message) {
    deliverSimple(type, ok, error, message, null);
  }

  /**
   * Null error, message and idToken are left out rather than written as null; if put throws, the
   * exception is swallowed and the page gets no event.
   */
  private void deliverSimple(String type, boolean ok, String error, String message, String idToken) {
    try {
      JSONObject event = new JSONObject();
      event.put("type", type);
      event.put("ok", ok);
      if (error != null) event.put("error", error);
      if (message != null) event.put("message", message);
      if (idToken != null) event.put("idToken", idToken);
      deliver(event.toString());
    } catch (Exception ignored) {
    }
  }

  private void deliver(final String jsonObjectLiteral) {
    // Checked before posting and again inside the runnable, because the page may navigate or the
    // activity may be destroyed in between.
    if (destroyed) return;
    web.post(new Runnable() {
      @Override
      public void run() {
        if (destroyed || !pageIsGame()) return;
        web.evaluateJavascript(
            "window." + CALLBACK + " && window." + CALLBACK + "(" + jsonObjectLiteral + ");",
            null);
      }
    });
  }
}
