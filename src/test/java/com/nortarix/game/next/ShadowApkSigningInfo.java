/*
 * A Robolectric shadow of SigningInfo that returns signers a test set and otherwise runs the real
 * getApkContentsSigners, so signers parsed from a downloaded APK reach the app.
 */
package com.nortarix.game.next;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Robolectric answers only the signers that a test set; an APK's parsed signers come from the real class. */
@Implements(SigningInfo.class)
public class ShadowApkSigningInfo extends ShadowSigningInfo {
  @RealObject private SigningInfo real;

  @Implementation
  @Override
  protected Signature[] getApkContentsSigners() {
    Signature[] set = super.getApkContentsSigners();
    // @Direct calls the framework method past the shadow, so this fallback does not call itself
    // again.
    return set != null ? set : reflector(Real.class, real).getApkContentsSigners();
  }

  @ForType(SigningInfo.class)
  interface Real {
    @Direct
    Signature[] getApkContentsSigners();
  }
}
