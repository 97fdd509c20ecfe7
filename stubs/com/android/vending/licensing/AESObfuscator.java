/*
 * Stand-in for the store licensing library's obfuscator, which no served package offers in this
 * form. The stand-in policy stores nothing, so there is nothing to obfuscate.
 */
package com.android.vending.licensing;

public class AESObfuscator {

  public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
  }
}
