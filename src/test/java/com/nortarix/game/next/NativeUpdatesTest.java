/*
 * Serves a temporary folder through ReleaseServer at game.example. apk/next/update-manifest.json
 * is the feed that each test rewrites with publish(), and apk/next/release.apk is the build's APK,
 * whose SHA-256 goes into good manifests. Before each test, a fresh page is launched and the app
 * is installed as signed by the release certificate. Dialogs are found by their text, and scripts
 * the app runs in the page are answered through their callbacks, playing the page's part.
 */
package com.nortarix.game.next;

import static com.nortarix.game.next.GamePage.idle;
import static com.nortarix.game.next.GamePage.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ValueCallback;

import com.nortarix.game.next.stubs.ReleaseServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Update checks, download, verification and install against the stand-in release server, with the
 * build's signed release APK.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeUpdatesTest {
  /**
   * A feed with no version, hash or URL, which the check must report as having no newer APK.
   */
  private static final String PLACEHOLDER = "{\"app\":\"com.nortarix.game.next\",\"feed\":\"nortarix-next-update-feed\","
      + "\"status\":\"placeholder-no-artifact-hosted\"}";
  private static File folder;
  private static File feed;
  private static byte[] apk;
  private static String hash;
  private static Signature signer;
  private static ReleaseServer server;

  private GamePage page;
  private NativeUpdates updates;

  @BeforeClass
  public static void serve() throws Exception {
    // The folder layout follows the server paths: a GET of /apk/next/release.apk reads
    // folder/apk/next/release.apk.
    folder = Files.createTempDirectory("releases").toFile();
    File next = new File(folder, "apk/next");
    next.mkdirs();
    feed = new File(next, "update-manifest.json");
    // The APK path, the keystore path and the password come from the build as system properties.
    // The keystore is opened with the trust store's password.
    apk = Files.readAllBytes(new File(System.getProperty("release.apk")).toPath());
    Files.write(new File(next, "release.apk").toPath(), apk);
    StringBuilder hex = new StringBuilder();
    // Lower-case hex, two digits per byte, 64 characters in all; this is the form the manifests
    // carry.
    for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", value));
    hash = hex.toString();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(System.getProperty("release.keystore"))) {
      keys.load(input, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
    }
    // The release certificate's encoded bytes become the Signature that start() puts on the
    // installed package.
    signer = new Signature(keys.getCertificate("release").getEncoded());
  }

  @AfterClass
  public static void stop() {
    server.stop();
  }

  /** The installed app is signed with the release key, as the release APK is. */
  @Before
  public void start() throws Exception {
    page = new GamePage();
    // Started once the sandbox's security providers are in place, as the app's connections see them.
    if (server == null) server = new ReleaseServer(folder);
    updates = page.bridge("NativeUpdates");
    SigningInfo signing = new SigningInfo();
    shadowOf(signing).setSignatures(new Signature[] {signer});
    PackageManager manager = page.activity.getPackageManager();
    // The app's own PackageInfo is installed again with the signing info set, so its signer is the
    // release certificate.
    PackageInfo info = manager.getPackageInfo(page.activity.getPackageName(),
        PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
    info.signingInfo = signing;
    shadowOf(manager).installPackage(info);
  }

  /**
   * Builds a schema 1 manifest for this app with versionName 1.1. Each argument is a field that
   * the parse test varies.
   */
  private static String release(long versionCode, long bytes, String sha256, String apkUrl) throws Exception {
    return new JSONObject().put("schema", 1).put("applicationId", "com.nortarix.game.next")
        .put("versionCode", versionCode).put("versionName", "1.1").put("bytes", bytes)
        .put("sha256", sha256).put("apkUrl", apkUrl).toString();
  }

  private static String release(String sha256) throws Exception {
    // A good release: versionCode 2, the APK's real length, and its path on game.example.
    return release(2, apk.length, sha256, "https://game.example/apk/next/release.apk");
  }

  private static void publish(String manifest) throws Exception {
    Files.write(feed.toPath(), manifest.getBytes(StandardCharsets.UTF_8));
  }

  /** Waits for a showing dialog whose title or message holds text. */
  private static AlertDialog dialog(String text) throws Exception {
    return until(() -> {
      idle();
      // Only the latest dialog counts, and it must still be showing, so an earlier dismissed
      // dialog with the same text is not taken.
      AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
      return dialog != null && dialog.isShowing()
          && (shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage()).contains(text) ? dialog : null;
    });
  }

  private static void click(AlertDialog dialog) {
    // Runs the main looper after the click, so whatever the click posts happens before the next
    // step.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  /** Waits for the app to run a script in the page that holds text, and answers it with value. */
  private void answer(String text, String value, ValueCallback<String> before) throws Exception {
    ValueCallback<String> callback = until(() -> {
      String script = page.script();
      ValueCallback<String> last = shadowOf(page.web).getLastEvaluatedJavascriptCallback();
      // before excludes a callback that was already answered, so a second round waits for its own
      // script instead of finding the first again.
      return script != null && script.contains(text) && last != before ? last : null;
    });
    // value is the result the page would return, as JSON text such as "true" or "false".
    callback.onReceiveValue(value);
    idle();
  }

  private AlertDialog verified() throws Exception {
    // Publishes the correct hash, accepts the offer, and returns the dialog that follows a
    // download that passed verification.
    publish(release(hash));
    updates.checkForUpdate();
    click(dialog("Update available"));
    return dialog("Update verified");
  }

  @Test
  public void checkShowsWhatTheFeedHolds() throws Exception {
    publish(PLACEHOLDER);
    updates.checkForUpdate();
    // The message ends with the installed version name, 1.0 here.
    dialog("No newer verified APK is available in the update feed. Installed version: 1.0.");

    publish(release(hash));
    updates.checkForUpdate();
    // The offer shows the version name and size from the manifest.
    dialog("Version 1.1\nDownload: " + apk.length + " bytes");

    // With no feed file the server answers 404, which the check must report as nothing verifiable.
    feed.delete();
    updates.checkForUpdate();
    dialog("No installable update could be verified.");
  }

  @Test
  public void checkEndingOnAnotherPageFreesTheNextCheck() throws Exception {
    publish(PLACEHOLDER);
    updates.checkForUpdate();
    page.web.loadUrl("https://other.example/");
    // Waits until the main looper has work queued, which is the check's result, and then runs it
    // while the page is on another host.
    until(() -> shadowOf(Looper.getMainLooper()).isIdle() ? null : true);
    idle();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    // A new check on the game host must still show its dialog, so the check that ended on the
    // other page must not block it.
    page.web.loadUrl("https://game.example/");
    updates.checkForUpdate();
    dialog("No newer verified APK is available");
  }

  @Test
  public void launchCheckOffersOnlyWhenThePageIsIdle() throws Exception {
    publish(release(hash));
    updates.checkForUpdateOnLaunch();
    // The launch check asks the page for G.mode. The answer false means the page is not idle, so
    // no offer may appear.
    answer("G.mode", "false", null);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    // The answered callback is kept so that the second launch check's answer goes to its own new
    // script.
    ValueCallback<String> first = shadowOf(page.web).getLastEvaluatedJavascriptCallback();
    updates.checkForUpdateOnLaunch();
    answer("G.mode", "true", first);
    dialog("Update available");
  }

  @Test
  public void downloadIsVerifiedOrRefused() throws Exception {
    verified();
    // A hash that differs from the APK's must make the download fail verification after the offer
    // is accepted.
    publish(release("0".repeat(64)));
    updates.checkForUpdate();
    click(dialog("Update available"));
    dialog("The update download did not pass verification.");
  }

  @Test
  public void saveAndInstallOpensTheInstaller() throws Exception {
    // With install permission granted, the app asks the page to save through ZCNativeSaveForExit
    // and, on true, starts the installer.
    shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    click(verified());
    answer("ZCNativeSaveForExit", "true", null);
    Intent intent = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
    // The APK goes to the installer as a content URI of the app's updates authority, with read
    // permission granted.
    assertTrue(intent.getDataString().startsWith("content://com.nortarix.game.next.updates/"));
    assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void installWaitsForPermissionAndSave() throws Exception {
    // Without permission, a true save answer leads to the Allow app updates dialog, which opens
    // this package's unknown-sources settings.
    shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(false);
    click(verified());
    answer("ZCNativeSaveForExit", "true", null);
    click(dialog("Allow app updates"));
    Intent intent = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
    assertEquals("package:com.nortarix.game.next", intent.getDataString());

    ValueCallback<String> first = shadowOf(page.web).getLastEvaluatedJavascriptCallback();
    click(verified());
    // The second round answers false to its own save request, so no installer opens and the
    // failure dialog shows.
    answer("ZCNativeSaveForExit", "false", first);
    dialog("Save failed. No installer was opened.");
  }

  @Test
  public void parseRefusesBadManifestsAndOlderVersions() throws Exception {
    // parse takes the manifest text and the installed versionCode. It throws on a bad manifest and
    // gives null when the version is not newer.
    SecureApkUpdater updater = new SecureApkUpdater(page.activity, "game.example");
    String url = "https://game.example/apk/next/release.apk";
    // Each entry breaks one field: schema 2, another applicationId, a hash of ABC, a size of 1000
    // where 4096 passes, and a URL on another host.
    String[] refused = {
      release(2, 4096, hash, url).replace("\"schema\":1", "\"schema\":2"),
      release(2, 4096, hash, url).replace("com.nortarix.game.next", "com.other.game"),
      release(2, 4096, "ABC", url),
      release(2, 1000, hash, url),
      release(2, 4096, hash, "https://other.example/apk/next/release.apk"),
    };
    for (String manifest : refused) {
      try {
        updater.parse(manifest, 1);
        fail(manifest);
      } catch (Exception expected) {
      }
    }
    // Version 1 against an installed 1 is no update, which gives null, not an exception.
    assertNull(updater.parse(release(1, 4096, hash, url), 1));
  }
}
