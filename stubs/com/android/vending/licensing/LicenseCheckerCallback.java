/*
 * Stand-in for the store licensing library's callback, which no served package offers in this
 * form: the three answers a licence check can give.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

  public enum ApplicationErrorCode {
    INVALID_PUBLIC_KEY
  }

  public void allow();

  public void dontAllow();

  public void applicationError(ApplicationErrorCode errorCode);
}
