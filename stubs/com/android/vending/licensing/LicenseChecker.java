/*
 * Stand-in for the store licensing library's checker, which no served package offers in this
 * form. There is no licence server here, so every check is refused: the answer arrives later,
 * on the main thread, through the callback's dontAllow.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

  public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
  }

  public void checkAccess(final LicenseCheckerCallback callback) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        callback.dontAllow();
      }
    });
  }
}
