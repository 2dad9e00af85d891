/*
 * Stand-in for the Google account service behind Credential Manager (on a device, Google Play
 * services provides it), which is a sign-in service and is not rebuilt here. It answers a
 * GetGoogleIdOption with the device's first Google account (AccountManager, type com.google) and an
 * unsigned ID token made from that account and the request's server client id; no Google server is
 * imitated. Credential Manager loads it through the app manifest's CREDENTIAL_PROVIDER_KEY.
 */
package com.nortarix.game.next.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class GoogleAccountsProvider implements CredentialProvider {
  public GoogleAccountsProvider(Context context) {
  }

  @Override
  public boolean isAvailableOnDevice() {
    return true;
  }

  @Override
  public void onGetCredential(Context context, GetCredentialRequest request,
      CancellationSignal signal, Executor executor,
      final CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
    GetGoogleIdOption google = null;
    for (CredentialOption option : request.getCredentialOptions()) {
      if (option instanceof GetGoogleIdOption) google = (GetGoogleIdOption) option;
    }
    Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
    final GetCredentialException error;
    GetCredentialResponse response = null;
    if (signal != null && signal.isCanceled()) {
      error = new GetCredentialCancellationException();
    } else if (google == null || accounts.length == 0) {
      error = new NoCredentialException();
    } else {
      error = null;
      GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
          .setId(accounts[0].name)
          .setIdToken(idToken(accounts[0].name, google.getServerClientId()))
          .build();
      response = new GetCredentialResponse(new CustomCredential(
          GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, credential.getData()));
    }
    final GetCredentialResponse result = response;
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (error != null) callback.onError(error); else callback.onResult(result);
      }
    });
  }

  @Override
  public void onCreateCredential(Context context, CreateCredentialRequest request,
      CancellationSignal signal, Executor executor,
      final CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        callback.onError(new CreateCredentialUnsupportedException());
      }
    });
  }

  @Override
  public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal,
      Executor executor, final CredentialManagerCallback<Void, ClearCredentialException> callback) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        callback.onResult(null);
      }
    });
  }

  /** An unsigned JWT (alg none) naming the account as subject and the client id as audience. */
  private static String idToken(String account, String audience) {
    try {
      JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
      // Google signs the ID tokens it issues with RS256 and includes exp and iat. This token has
      // alg none, an empty signature part and no expiry, so a check of the signature or expiry
      // would reject it.
      JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com")
          .put("aud", audience).put("sub", account).put("email", account);
      return encode(header) + "." + encode(claims) + ".";
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String encode(JSONObject json) {
    return Base64.getUrlEncoder().withoutPadding()
        .encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
  }
}
