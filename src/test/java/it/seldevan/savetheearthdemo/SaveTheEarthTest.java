/*
 * Launches the SaveTheEarth activity under Robolectric, checks its window flags, inflated views
 * and strings, and then drives the licence callbacks. The checker in the document answers every
 * check by posting dontAllow to the main looper. Each dialog test therefore idles that looper
 * before reading the refusal dialog from ShadowDialog. The error toast is reached another way: the
 * test reads the activity's private callback field by reflection and calls applicationError on it
 * directly.
 */
package it.seldevan.savetheearthdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.vending.licensing.LicenseCheckerCallback;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The activity's jobs: launch, the refused licence and its dialog, and the licence error toast. */
@RunWith(RobolectricTestRunner.class)
public class SaveTheEarthTest {

  private SaveTheEarth activity;

  @Before
  public void launch() {
    // setup() takes the activity through creation to resumed, so the licence check has been asked
    // for by the time each test starts.
    activity = Robolectric.buildActivity(SaveTheEarth.class).setup().get();
  }

  @Test
  public void launchKeepsScreenOnFullScreenWithGameViewAndAd() {
    int flags = activity.getWindow().getAttributes().flags;
    assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertTrue(activity.findViewById(R.id.saveTheEarthView) instanceof SaveTheEarthView);
    View ad = activity.findViewById(R.id.ad);
    assertEquals(View.VISIBLE, ad.getVisibility());
    // AdView.loadAd only sets a grey background colour, so a ColorDrawable background shows that
    // loadAd was called.
    assertTrue("an ad was asked for", ad.getBackground() instanceof ColorDrawable);
    assertEquals("Save the Earth", activity.getString(R.string.app_name));
    assertEquals("Buy", activity.getString(R.string.buy_button));
  }

  @Test
  public void refusedLicenceShowsUncancellableDialog() {
    AlertDialog dialog = refusalDialog();
    assertTrue(dialog.isShowing());
    assertFalse(shadowOf(dialog).isCancelable());
    assertEquals(activity.getString(R.string.unlicensed_dialog_title), shadowOf(dialog).getTitle());
    TextView body = dialog.findViewById(android.R.id.message);
    assertEquals(activity.getString(R.string.unlicensed_dialog_body), body.getText().toString());
  }

  @Test
  public void buyOpensTheStorePageOfTheAppsPackage() {
    // The Buy button is the dialog's positive button and Quit its negative one, as the two click
    // tests below use them.
    refusalDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The click reaches the button's listener through the main looper, so the started intent is
    // recorded only after idling.
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    // The store page is named by the app's package, carried as the "id" query parameter of the
    // intent's data URI.
    assertEquals("it.seldevan.savetheearthdemo", intent.getData().getQueryParameter("id"));
  }

  @Test
  public void quitFinishesTheActivity() {
    refusalDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void applicationErrorShowsLongToast() throws Exception {
    // The callback field is private, so it is read by name; renaming it makes getDeclaredField
    // throw and the test fail.
    Field field = SaveTheEarth.class.getDeclaredField("mLicenseCheckerCallback");
    field.setAccessible(true);
    LicenseCheckerCallback callback = (LicenseCheckerCallback) field.get(activity);
    LicenseCheckerCallback.ApplicationErrorCode code =
        LicenseCheckerCallback.ApplicationErrorCode.INVALID_PUBLIC_KEY;
    callback.applicationError(code);
    // Idling lets anything the callback posted to the main looper run before the latest toast is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    // The expected text is the string resource formatted with the error code as its argument.
    assertEquals(activity.getString(R.string.application_error, code),
        ShadowToast.getTextOfLatestToast());
    assertEquals(android.widget.Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
  }

  private AlertDialog refusalDialog() {
    // The refusal is delivered by a post to the main looper, so idling is what makes the dialog
    // appear.
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // A null latest dialog means the refusal never produced a dialog.
    assertNotNull("the licence check was refused with a dialog", dialog);
    return dialog;
  }
}
