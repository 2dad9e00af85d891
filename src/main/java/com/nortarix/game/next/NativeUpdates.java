/*
 * Checks a release feed for a newer APK and walks the user through the update in dialogs, started
 * by the page as a manual check or a launch check. SecureApkUpdater checks on a single worker
 * thread, then the UI thread shows an offer. DOWNLOAD downloads and verifies on the worker, and
 * SAVE AND INSTALL has the page save before Android's installer gets a FileProvider URI. The busy
 * flag is read and written only on the UI thread; it blocks overlapping work and is cleared on
 * every return path. Launch checks stay silent unless a newer release exists and the page is idle.
 */
package com.nortarix.game.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * User-visible APK release feed client. Updates are downloaded and verified
 * only after an explicit user action, then handed to Android's package
 * installer, which asks for confirmation.
 */
public final class NativeUpdates {
  // HTTPS release manifest checked by SecureApkUpdater.
  private static final String RELEASE_FEED =
      "https://game.example/apk/next/update-manifest.json";

  private final Activity activity;
  private final WebView web;
  private final String host;
  /**
   * A single thread means a check and a download never run at once, and network work stays off the
   * UI thread.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Only one dialog is kept; show dismisses the previous one before opening the next.
   */
  private AlertDialog dialog;
  private boolean destroyed;
  private boolean busy;

  public NativeUpdates(Activity activity, WebView web, String host) {
    this.activity = activity;
    this.web = web;
    this.host = host;
  }

  private boolean allowed() {
    if (destroyed || activity.isFinishing()) return false;
    Uri uri = Uri.parse(web.getUrl() == null ? "" : web.getUrl());
    return "https".equals(uri.getScheme()) && host.equals(uri.getHost())
        && (uri.getPort() == -1 || uri.getPort() == 443);
  }

  /**
   * Used for final outcomes from the worker: it always clears busy, and shows a text-only dialog
   * only while the page is still allowed.
   */
  private void message(final String text) {
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        busy = false;
        if (!allowed()) return;
        show("APK updates", text, null, null);
      }
    });
  }

  private void show(String title, String message, String action,
                    DialogInterface.OnClickListener listener) {
    if (dialog != null) dialog.dismiss();
    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setNegativeButton("CLOSE", null);
    if (action != null) builder.setPositiveButton(action, listener);
    dialog = builder.show();
  }

  @JavascriptInterface
  public void checkForUpdate() {
    check(false);
  }

  @JavascriptInterface
  public void checkForUpdateOnLaunch() {
    check(true);
  }

  private void check(final boolean launch) {
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        if (!allowed() || busy) return;
        // With an empty feed, a launch check returns silently and a manual check explains why;
        // neither sets busy.
        if (RELEASE_FEED.length() == 0) {
          if (launch) return;
          show("APK updates", "No signed release feed is configured yet. This development build cannot check for APK updates. Your game and saved progress are unchanged.", null, null);
          return;
        }
        busy = true;
        worker.execute(new Runnable() {
          @Override public void run() {
            try {
              SecureApkUpdater updater = new SecureApkUpdater(activity, host);
              PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
              // getLongVersionCode exists from API 28; older devices fall back to the int
              // versionCode.
              long installed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                  ? info.getLongVersionCode() : info.versionCode;
              final SecureApkUpdater.Release release = updater.check(RELEASE_FEED, installed);
              // A null release means nothing newer: a launch check silently clears busy, a manual
              // check shows the installed versionName.
              if (release == null) {
                if (launch) {
                  activity.runOnUiThread(new Runnable() {
                    @Override public void run() { busy = false; }
                  });
                  return;
                }
                message("No newer verified APK is available in the update feed. Installed version: " + info.versionName + ". Your saved progress is unchanged.");
                return;
              }
              activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                  if (!allowed()) { busy = false; return; }
                  if (!launch) {
                    busy = false;
                    offer(updater, release);
                    return;
                  }
                  // A launch offer waits until the page is visible, G.mode is 'title' and
                  // __z249startup is absent or closed, so no dialog interrupts play.
                  String condition =
                      "(function(){return document.visibilityState==='visible'"
                      + "&&typeof G!=='undefined'&&G.mode==='title'"
                      + "&&(!window.__z249startup||__z249startup.closed);})()";
                  web.evaluateJavascript(condition, new ValueCallback<String>() {
                    @Override public void onReceiveValue(String value) {
                      // evaluateJavascript hands back the JSON-encoded result, so only the string
                      // true passes; busy is cleared whether or not the offer appears.
                      busy = false;
                      if (allowed() && "true".equals(value)) offer(updater, release);
                    }
                  });
                }
              });
            } catch (Exception e) {
              if (launch) {
                // Automatic checks stay silent on failure.
                activity.runOnUiThread(new Runnable() {
                  @Override public void run() { busy = false; }
                });
                return;
              }
              // A manual check shows this one message for every exception.
              message("No installable update could be verified. Check your connection and try again later. Your installed app and save are unchanged.");
            }
          }
        });
      }
    });
  }

  private void offer(final SecureApkUpdater updater, final SecureApkUpdater.Release release) {
    if (!allowed()) return;
    // release.size is shown in raw bytes, for example 52428800 bytes for a 50 MiB file.
    show("Update available",
        "Version " + release.name + "\nDownload: " + release.size
            + " bytes\n\nDownload the full app update? Android will ask before installing. No uninstall or data clear is needed. Mobile-data charges may apply.",
        "DOWNLOAD",
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface ignored, int which) {
            download(updater, release);
          }
        });
  }

  private void download(final SecureApkUpdater updater, final SecureApkUpdater.Release release) {
    // Refuses while a check or download runs, so repeated taps on DOWNLOAD start at most one
    // download.
    if (!allowed() || busy) return;
    busy = true;
    Toast.makeText(activity, "Downloading app update...", Toast.LENGTH_SHORT).show();
    worker.execute(new Runnable() {
      @Override public void run() {
        try {
          // Any exception while downloading or verifying leads to the failure dialog, and no file
          // is offered.
          final File apk = updater.downloadAndVerify(release);
          activity.runOnUiThread(new Runnable() {
            @Override public void run() {
              busy = false;
              if (!allowed()) return;
              show("Update verified",
                  "Version " + release.name + " is downloaded. Installing closes the game. Save and finish your session before continuing. Android verifies the app again and requires your confirmation.",
                  "SAVE AND INSTALL",
                  new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface ignored, int which) {
                      saveAndInstall(apk);
                    }
                  });
            }
          });
        } catch (Exception e) {
          message("The update download did not pass verification. Nothing was installed or changed. Try again later.");
        }
      }
    });
  }

  private void saveAndInstall(final File apk) {
    // The file is checked again because time may pass between the verified dialog and the tap.
    if (!allowed() || !apk.isFile()) return;
    // The installer opens only after the page reports that its save succeeded.
    String script = "(function(){return !!(window.ZCNativeSaveForExit && ZCNativeSaveForExit());})()";
    web.evaluateJavascript(script, new ValueCallback<String>() {
      @Override public void onReceiveValue(String value) {
        if (!allowed()) return;
        // The result is true only when ZCNativeSaveForExit exists and returns a truthy value; a
        // missing function or falsy result keeps the installer closed.
        if (!"true".equals(value)) {
          message("Save failed. No installer was opened. Export a backup before trying again.");
          return;
        }
        // From API 26 the app needs the user's permission to install unknown apps. Without it the
        // user is sent to Settings and must run a new check afterwards, because this file is not
        // offered again here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !activity.getPackageManager().canRequestPackageInstalls()) {
          show("Allow app updates",
              "Android needs permission to install an update from this app. Enable it on the next screen, return here, then check for updates again. Do not uninstall your existing app.",
              "OPEN SETTINGS",
              new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface ignored, int which) {
                  try {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                  } catch (Exception e) {
                    message("Android update permission settings are unavailable on this device.");
                  }
                }
              });
          return;
        }
        try {
          // The authority must match a FileProvider declaration covering the file, or
          // getUriForFile throws and the catch reports failure. The read grant lets the installer
          // open the content URI.
          Uri uri = FileProvider.getUriForFile(activity,
              activity.getPackageName() + ".updates", apk);
          Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
          intent.setData(uri);
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          activity.startActivity(intent);
        } catch (Exception e) {
          message("Android could not open its package installer. Nothing was installed. Your current app and save are unchanged.");
        }
      }
    });
  }

  public void destroy() {
    destroyed = true;
    // shutdownNow interrupts a running check or download; destroyed then makes every later UI
    // callback return early.
    worker.shutdownNow();
    if (dialog != null) dialog.dismiss();
  }
}
