/*
 * Stand-in for the store licensing library's policy, which no served package offers in this
 * form. The stand-in checker refuses every check, so the policy keeps nothing.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

  public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
  }
}
