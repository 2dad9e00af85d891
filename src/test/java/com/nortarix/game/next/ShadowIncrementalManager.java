package com.nortarix.game.next;

import android.os.incremental.IncrementalManager;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Fills a Robolectric gap in reading an APK archive (getPackageArchiveInfo). */
@Implements(value = IncrementalManager.class, isInAndroidSdk = false)
public class ShadowIncrementalManager {
  @Implementation
  protected static boolean isIncrementalFileFd(FileDescriptor fd) {
    return true;
  }
}
