/*
 * Fetches a small JSON release manifest over HTTPS from one fixed host and validates it. When the
 * manifest names a newer version, it downloads the APK into the cache and checks its size,
 * SHA-256, package version and signer before returning the staged file. check reads the manifest
 * and passes it to parse, which yields a Release or null, and downloadAndVerify then consumes that
 * Release. Every request goes through connection, which applies allowed, so both the manifest and
 * the APK must come from the host given to the constructor.
 */
package com.nortarix.game.next;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

public final class SecureApkUpdater {
  /**
   * This is 104857600 bytes, the ceiling for both the size the manifest declares and the bytes
   * actually streamed.
   */
  public static final long MAX_APK = 100L * 1024L * 1024L;
  private final Context context;
  private final String host;
  public SecureApkUpdater(Context context, String host) { this.context = context; this.host = host; }

  public static final class Release {
    public final long version, size; public final String name, url, hash;
    Release(long version, long size, String name, String url, String hash) { this.version = version; this.size = size; this.name = name; this.url = url; this.hash = hash; }
  }

  private URL allowed(String value) throws Exception {
    URL url = new URL(value);
    if (!"https".equals(url.getProtocol()) || !host.equals(url.getHost()) || (url.getPort() != -1 && url.getPort() != 443) || url.getUserInfo() != null || url.getRef() != null) throw new IOException("Unsupported release address");
    return url;
  }

  /**
   * Returns null for the placeholder feed and for any versionCode not above current, while a
   * malformed manifest throws instead.
   */
  public Release parse(String text, long current) throws Exception {
    JSONObject object = new JSONObject(text);
    // A placeholder feed without a hosted artifact means no update is available.
    if (object.length() <= 4
        && context.getPackageName().equals(object.optString("app"))
        && "nortarix-next-update-feed".equals(object.optString("feed"))
        && "placeholder-no-artifact-hosted".equals(object.optString("status"))) {
      return null;
    }
    // A manifest with more than eight keys, a schema other than 1, or another applicationId is
    // rejected, and getString throws when a required key is absent.
    if (object.length() > 8 || object.optInt("schema") != 1 || !context.getPackageName().equals(object.getString("applicationId"))) throw new IOException("Wrong release manifest");
    long code = object.getLong("versionCode"), size = object.getLong("bytes");
    String name = object.getString("versionName"), url = object.getString("apkUrl"), hash = object.getString("sha256");
    // The hash must be 64 lowercase hex characters so it can be compared directly with the output
    // of hex.
    if (code < 1 || code > Integer.MAX_VALUE || size < 1024 || size > MAX_APK || name.length() < 1 || name.length() > 40 || !name.matches("[A-Za-z0-9 ._+()-]+") || !hash.matches("[a-f0-9]{64}")) throw new IOException("Invalid or non-newer release");
    // The returned URL is discarded; the call only throws if the address breaks the host rules.
    allowed(url);
    return code > current ? new Release(code, size, name, url, hash) : null;
  }

  private HttpURLConnection connection(String value) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) allowed(value).openConnection();
    // Redirects are not followed, so a redirect answer fails the 200 check instead of leaving the
    // allowed host.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(15_000);
    // Asking for an unencoded body keeps Content-Length and the counted bytes referring to the
    // file itself.
    connection.setRequestProperty("Accept-Encoding", "identity");
    connection.setUseCaches(false);
    // getResponseCode performs the request, so callers always receive a connection already
    // answered with 200.
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) { connection.disconnect(); throw new IOException("Release unavailable"); }
    return connection;
  }

  public Release check(String url, long current) throws Exception {
    HttpURLConnection connection = connection(url);
    try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[1024]; int read; long deadline = System.nanoTime() + 30_000_000_000L;
      while ((read = input.read(buffer)) != -1) {
        // The 8192-byte cap is checked before each write, alongside a 30-second overall deadline
        // and the thread's interrupt flag.
        if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline || output.size() + read > 8192) throw new IOException("Manifest limit exceeded");
        output.write(buffer, 0, read);
      }
      return parse(new String(output.toByteArray(), "UTF-8"), current);
    } finally { connection.disconnect(); }
  }

  public File downloadAndVerify(Release release) throws Exception {
    File directory = new File(context.getCacheDir(), "verified-updates");
    if (!directory.exists() && !directory.mkdirs()) throw new IOException("Storage unavailable");
    // The temporary file sits in the same directory as the final name, so the later rename stays
    // within one filesystem.
    File temporary = File.createTempFile("download-", ".part", directory), verified = new File(directory, "release-" + release.hash + ".apk");
    HttpURLConnection connection = null;
    try {
      connection = connection(release.url);
      long advertised = connection.getContentLengthLong();
      // -1 means the server sent no length, and then only the streamed count below guards the
      // size.
      if (advertised != -1 && advertised != release.size) throw new IOException("Download size mismatch");
      MessageDigest digest = MessageDigest.getInstance("SHA-256"); long total = 0, deadline = System.nanoTime() + 120_000_000_000L;
      try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temporary)) {
        byte[] buffer = new byte[32768]; int read;
        while ((read = input.read(buffer)) != -1) {
          if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline) throw new IOException("Download cancelled or timed out");
          total += read;
          if (total > release.size || total > MAX_APK) throw new IOException("Download too large");
          output.write(buffer, 0, read); digest.update(buffer, 0, read);
        }
        // Syncing pushes the bytes to disk before the file is inspected and renamed.
        output.getFD().sync();
      }
      // Both the exact length and the digest must match the manifest.
      if (total != release.size || !hex(digest.digest()).equals(release.hash)) throw new IOException("Incomplete or changed download");
      verifyApk(temporary, release.version);
      if (!temporary.renameTo(verified)) throw new IOException("Cannot stage update");
      connection.disconnect();
      return verified;
    } catch (Throwable error) {
      if (connection != null) connection.disconnect();
      temporary.delete();
      throw error;
    }
  }

  private void verifyApk(File file, long releaseVersion) throws Exception {
    PackageManager manager = context.getPackageManager();
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags), candidate = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
    if (candidate == null || !context.getPackageName().equals(candidate.packageName)) throw new IOException("Wrong app package");
    long candidateVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? candidate.getLongVersionCode() : candidate.versionCode, installedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.getLongVersionCode() : installed.versionCode;
    // The archive's version must equal the manifest's and exceed the installed one; a manifest of
    // 12, an APK of 12 and an installed 11 passes.
    if (candidateVersion != releaseVersion || candidateVersion <= installedVersion) throw new IOException("Wrong app version");
    Signature[] installedSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
    Signature[] candidateSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? candidate.signingInfo.getApkContentsSigners() : candidate.signatures;
    // Each side must have exactly one signer, and the signers' bytes are compared with
    // MessageDigest.isEqual.
    if (installedSigners == null || candidateSigners == null || installedSigners.length != 1 || candidateSigners.length != 1 || !MessageDigest.isEqual(installedSigners[0].toByteArray(), candidateSigners[0].toByteArray())) throw new IOException("Update signing identity differs");
  }

  private static String hex(byte[] input) {
    StringBuilder builder = new StringBuilder();
    // Masking with 255 keeps each byte in 0 to 255, giving two lowercase digits per byte, or 64
    // for SHA-256.
    for (byte value : input) builder.append(String.format("%02x", value & 255));
    return builder.toString();
  }
}
