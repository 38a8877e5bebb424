/*
 * Checks the Home, Login and Certificate screens without any network: which screen is the
 * launcher, which link groups Home shows for the stored loggedIn flag, the link menu on each
 * screen, the moves between screens, the empty-field checks on the form and in its dialog, and the
 * Certificate screen showing a stored image. The static helpers build fresh screens, click views
 * and read the started intent or the latest dialog; LoginServiceTest uses them too. The default
 * shared preferences are the only state the tests set up before a screen is opened.
 */
package ca.on.reco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Builds a new activity through create, start, resume and visible, so any layout choice it
     * makes from preferences or density is already applied.
     */
    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /**
     * commit writes synchronously, so a screen opened right after this call already sees the flag.
     */
    static void storeLoggedIn() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("loggedIn", true).commit();
    }

    static Intent click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Gives null when the click started nothing; reading the intent also takes it off the
        // queue, so each click is checked against its own intent.
        return shadowOf(screen).getNextStartedActivity();
    }

    static void assertOpens(Activity screen, int id, Class<?> next) {
        assertEquals(next.getName(), click(screen, id).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    static void assertShown(int id, Activity screen, boolean shown) {
        // Any visibility other than VISIBLE, whether GONE or INVISIBLE, counts as not shown.
        assertEquals(shown, screen.findViewById(id).getVisibility() == View.VISIBLE);
    }

    static String latestDialogMessage() {
        // Idles first so that a dialog shown from posted work exists; the text comes from the
        // platform message view, and the call fails if no dialog was shown.
        ShadowLooper.idleMainLooper();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void homeIsTheLauncherAndShowsLinksByLoginState() {
        // Asking the package manager for the launch intent checks the manifest entry, not just
        // that Home can be built.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ca.on.reco");
        assertEquals(Home.class.getName(), launch.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(Home.class, launch).setup().get();
        assertShown(R.id.before_login_links, home, true);
        assertShown(R.id.after_login_links, home, false);

        // A new Home is opened after storing the flag, because the earlier instance has already
        // chosen which links to show.
        storeLoggedIn();
        home = open(Home.class);
        assertShown(R.id.before_login_links, home, false);
        assertShown(R.id.after_login_links, home, true);
    }

    static PopupMenu openLinks(Activity screen) {
        ImageView icon = screen.findViewById(R.id.openPopup);
        icon.performClick();
        // While the menu is open, the icon must be switched to its white drawable; choose checks
        // that it is switched back after dismiss.
        assertEquals(R.drawable.link_icon_white, shadowOf(icon.getDrawable()).getCreatedFromResId());
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    static void choose(Activity screen, int item) {
        PopupMenu links = openLinks(screen);
        // Calls the menu's listener directly with the item, and the listener must report the click
        // as handled.
        assertTrue(shadowOf(links).getOnMenuItemClickListener().onMenuItemClick(links.getMenu().findItem(item)));
        links.dismiss();
        ImageView icon = screen.findViewById(R.id.openPopup);
        assertEquals(R.drawable.link_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void linkMenuOnEachScreen() {
        for (Class<? extends Activity> screenClass : new Class[] {Home.class, Login.class, Certificate.class}) {
            Activity screen = open(screenClass);
            // Login's links point to the council domain, while Home and Certificate point to the
            // agency domain.
            String site = screenClass == Login.class ? "council" : "agency";
            choose(screen, R.id.reco_website);
            assertEquals("http://www." + site + ".example", shadowOf(screen).getNextStartedActivity().getDataString());
            choose(screen, R.id.myweb);
            assertEquals("https://myweb." + site + ".example/members",
                    shadowOf(screen).getNextStartedActivity().getDataString());

            choose(screen, R.id.feedback);
            // Feedback is started for a result with request code 20, as a chooser that wraps a
            // mailto intent.
            ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(20, chooser.requestCode);
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
            Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("mailto:appfeedback@" + site + ".example", mail.getDataString());
            // Feeding RESULT_OK back for that chooser intent must make the screen show the
            // thank-you dialog.
            shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, null);
            assertEquals("Thank you for your feedback.", latestDialogMessage());
        }
    }

    @Test
    public void learnMoreAndForgotPasswordOpenTheirPages() {
        assertEquals("http://www.agency.example/real-estate-professionals/resources/certificate-mobile-app/",
                click(open(Home.class), R.id.btn_learn_more).getDataString());
        assertEquals("https://myweb.council.example/members/MyWebForgotPwd.aspx",
                click(open(Login.class), R.id.forgot_password).getDataString());
    }

    @Test
    public void linksBetweenScreensStartTheNextAndFinish() {
        assertOpens(open(Home.class), R.id.get_certificate_text, Login.class);
        Login login = open(Login.class);
        // The single home link on Login starts nothing and only finishes the screen.
        assertNull(click(login, R.id.home_text_single));
        assertTrue(login.isFinishing());

        // The remaining links are checked with the flag stored, since Home shows its view and
        // update links only in that state.
        storeLoggedIn();
        assertOpens(open(Home.class), R.id.update_certificate_text, Login.class);
        assertOpens(open(Home.class), R.id.view_certificate_text, Certificate.class);
        assertOpens(open(Login.class), R.id.home_text, Home.class);
        assertOpens(open(Login.class), R.id.view_certificate_text, Certificate.class);
        assertOpens(open(Certificate.class), R.id.home_text, Home.class);
        assertOpens(open(Certificate.class), R.id.update_certificate_text, Login.class);
    }

    static void assertEmptyFieldsStop(Login login, EditText email, EditText password, View logIn) {
        // Order matters: with both fields empty, only the email is flagged; once the email is
        // filled, the password is flagged. String.valueOf turns a missing error into "null", so
        // the assertion fails plainly.
        logIn.performClick();
        assertEquals("Please enter email", String.valueOf(email.getError()));
        assertNull(password.getError());
        email.setText("member@example.com");
        logIn.performClick();
        assertEquals("Please enter password", String.valueOf(password.getError()));
        // No progress dialog means no request was started for either empty field.
        assertNull(login.barProgressDialog);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void loginFormChecksEmptyFields() {
        Login login = open(Login.class);
        assertShown(R.id.login_form, login, true);
        assertShown(R.id.login_alternative, login, false);
        assertEmptyFieldsStop(login, login.findViewById(R.id.email), login.findViewById(R.id.password),
                login.findViewById(R.id.btn_login));
    }

    @Test
    public void mediumDensityLoginUsesTheDialog() {
        Login login = open(Login.class);
        assertShown(R.id.login_form, login, false);
        assertShown(R.id.login_alternative, login, true);
        login.findViewById(R.id.btn_login_alt).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog has its own email, password and login views, and they must stop in the same
        // way as the inline form.
        assertEmptyFieldsStop(login, dialog.findViewById(R.id.email), dialog.findViewById(R.id.password),
                dialog.findViewById(R.id.btn_login));
    }

    @Test
    public void certificateShowsStoredImageAndTime() {
        // A 40 by 57 solid red image, compressed to PNG and Base64 encoded as it is in
        // preferences; PNG is lossless, so the red pixel at (20, 30) must come back unchanged.
        Bitmap image = Bitmap.createBitmap(40, 57, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("certificateImage", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT))
                .putString("certificateUpdatingTime", "Dec 18 2026, 09:05 AM").commit();

        Certificate certificate = open(Certificate.class);
        ImageView view = certificate.findViewById(R.id.imageView);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(57, shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(20, 30));
        // The stored time text must be shown exactly as stored, without reformatting.
        assertEquals("Dec 18 2026, 09:05 AM", ((TextView) certificate.findViewById(R.id.date_time)).getText().toString());
    }
}
