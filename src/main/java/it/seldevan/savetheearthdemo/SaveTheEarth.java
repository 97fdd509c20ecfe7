package it.seldevan.savetheearthdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class SaveTheEarth extends Activity {
	
	private SaveTheEarthView mSaveTheEarthView;	
	
    public static SaveTheEarth instance = null;
    
	// define the public key for the license
	// !!! START GOOGLE PLAY LICENSE !!!
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	// Generate 20 random bytes, and put them here.
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	// Google play stuff
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	// !!! END GOOGLE PLAY LICENSE !!!
	
	private Handler mHandler;
	
	// Ads
	public static AdView ad = null;
	
    /**
     * Invoked when the activity is created.
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        // Holds the most recently created activity. Each create overwrites it.
        instance = this;
        // keeps the apps awake
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The flags are OR'd into the existing attributes so that flags already set are kept.
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(lp);
        // removing title
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        // The no-title request above must come before this call, because window features cannot be
        // requested once content is set.
        setContentView(R.layout.main);
        mSaveTheEarthView = findViewById(R.id.saveTheEarthView);
        
        // prepare the id in order to create LicenseCheckerCallback and LicenseChecker
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        
        // create class used to handle google play license callbacks
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        // create class used to verify licenses
        mChecker = new LicenseChecker(this, 
        		new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId)),
        		BASE64_PUBLIC_KEY);
        
        // Ads
        ad = findViewById(R.id.ad);
        // This assumes the layout has a view with id ad, otherwise these calls fail.
        ad.setVisibility(View.VISIBLE);
        ad.loadAd(new AdRequest());
              
        mHandler = new Handler();
        doCheck();
    }
	/**
	 * Starts the license check.
	 */
	private void doCheck() {		
        // The verdict arrives later through MyLicenseCheckerCallback, not as a return value.
        mChecker.checkAccess(mLicenseCheckerCallback);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the game thread so it does not keep running while the activity is not in front.
		mSaveTheEarthView.getThread().pause(); // pause game when Activity pauses
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	 private void displayResult(final String result) {
	    	// License callbacks may arrive off the UI thread, so the toast is posted through the
	    	// handler instead of shown here.
	    	mHandler.post(new Runnable() {
	            public void run() {
	                Toast.makeText(SaveTheEarth.this.getApplicationContext(), result, Toast.LENGTH_LONG).show();
	            }
	        });
	    }
	    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the same unlicensed dialog for every id. It cannot be cancelled, so the user must
        // pick buy or quit.
        return new AlertDialog.Builder(this)
            .setTitle(R.string.unlicensed_dialog_title)
            .setMessage(R.string.unlicensed_dialog_body)
            .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the store page for this app's own package name.
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                    		Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                    startActivity(marketIntent);     
                }
            })
            .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	finish();
                }
            })
            .setCancelable(false)
            .create();
    }
    
    //  First implement a LicenseCheckerCallback to get the result:
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback
    {
        public void allow() {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Should allow user access.
        }
        public void dontAllow() 
        {
            if (isFinishing()) 
            {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Any id works here, since onCreateDialog ignores it.
            showDialog(0);
            // Should not allow access. In most cases, the app should assume
            // the user has access unless it encounters this. If it does,
            // the app should inform the user of their unlicensed ways
            // and then either shut down the app or limit the user to a
            // restricted set of features.
            // In this example, we show a dialog that takes the user to Market.
        }
        public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // This is a polite way of saying the developer made a mistake
            // while setting up or calling the license checker library.
            // Please examine the error code and fix the error.
            String result = String.format(getString(R.string.application_error), errorCode);
            // Shown as a long toast. The app keeps running after an application error.
            displayResult(result);
        }
    }
}
