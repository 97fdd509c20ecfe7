/*
 * Stand-in for the ad banner of the ad SDK, which is not rebuilt here: a plain view built from
 * the layout. Asked for an ad, it shows a grey placeholder; it fetches nothing.
 */
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void loadAd(AdRequest request) {
    setBackgroundColor(Color.GRAY);
  }
}
