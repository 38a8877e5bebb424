/*
 * Runs the Login screen's form against a local HTTPS member service and checks what each outcome
 * leaves behind. A good password must start Certificate, finish Login and store the image, the
 * update time and the loggedIn flag. A wrong password, no service listening, or a download that
 * fails must each keep the screen open with nothing stored. Background work runs inline when a
 * click starts it, and results posted to the main looper run only when a test idles it. The
 * service field links the test to its cleanup.
 */
package ca.on.reco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.EditText;

import ca.on.reco.stub.MemberService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Login against the member service stand-in, as a user signs in on the normal form. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class LoginServiceTest {

    /**
     * Stays null in tests that never call startService; stopService relies on that to skip
     * stopping.
     */
    MemberService service;
    Login login;

    @Before
    public void openLogin() {
        // Set before the screen opens, so every AsyncTask it executes runs its background part on
        // the calling thread; only the results posted to the main looper wait for an idle.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        login = ScreensTest.open(Login.class);
    }

    void startService() throws Exception {
        // The key store is opened with the javax.net.ssl.trustStorePassword property; if that
        // property is unset, getProperty gives null, toCharArray throws, and service stays null.
        service = new MemberService(Paths.get("stubs/members.csv"), Paths.get("target/council.p12"),
                System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
        service.start();
    }

    /**
     * Stops the server after each test so the next test's service can bind the same port again.
     */
    @After
    public void stopService() {
        if (service != null) {
            service.stop();
        }
    }

    void logIn(String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // The click runs the form's own path, so any validation or request happens exactly as a
        // user's tap would cause it.
        login.findViewById(R.id.btn_login).performClick();
    }

    SharedPreferences stored() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The screen must not finish, must start nothing, and the preferences must hold no key at all,
     * so even a partial write fails the check.
     */
    void assertStaysWithNothingStored() {
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(stored().getAll().isEmpty());
    }

    @Test
    public void memberLogsInAndGetsCertificate() throws Exception {
        startService();
        logIn("jane.doe@example.com", "Secret-123");
        // Delivers the posted results; without this idle, no activity would have started yet.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Certificate.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        byte[] png = Base64.decode(stored().getString("certificateImage", ""), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The service draws 1652 by 2338 pixels, and 2338 × 1000 / 1652 ≈ 1415.3, so these checks
        // expect the stored image scaled to a width of 1000 with its aspect ratio kept.
        assertEquals(1000, image.getWidth());
        assertEquals(1415, image.getHeight());
        // Expects a three-letter month, a one- or two-digit day, a four-digit year, a comma, a
        // two-digit hour and minute, and AM or PM.
        assertTrue(stored().getString("certificateUpdatingTime", "")
                .matches("[A-Z][a-z]{2} \\d{1,2} \\d{4}, \\d{2}:\\d{2} (AM|PM)"));
        assertTrue(stored().getBoolean("loggedIn", false));
        // A fresh GET of the URL Login requested must get 404, so the certificate file must be
        // gone from the service once the login has succeeded.
        HttpURLConnection download = (HttpURLConnection) new URL(login.requestUrl).openConnection();
        assertEquals(404, download.getResponseCode());
    }

    @Test
    public void wrongPasswordShowsTheServiceMessage() throws Exception {
        startService();
        // For an unknown password the service answers this message instead of a URL, and the test
        // expects Login to show it word for word.
        logIn("jane.doe@example.com", "wrong");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("The email or password you entered is incorrect.", ScreensTest.latestDialogMessage());
        assertStaysWithNothingStored();
    }

    @Test
    public void noServiceAnsweringShowsTheException() {
        // No service was started, so the connection is refused; the dialog shows a fixed text,
        // while the toast carries the exception text that Login also keeps in exceptionString.
        logIn("jane.doe@example.com", "Secret-123");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Exception Occured", ScreensTest.latestDialogMessage());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
        assertEquals(login.exceptionString, ShadowToast.getTextOfLatestToast());
        assertStaysWithNothingStored();
    }

    @Test
    public void failedDownloadShowsItsToast() throws Exception {
        startService();
        logIn("jane.doe@example.com", "Secret-123");
        // The click has already made the login call inline, so the file exists and deleting it
        // returns true; the download only happens once the looper is idled, so it finds nothing
        // there.
        assertTrue(service.deleteFile(login.imageName));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Error occurred in downloading your certificate. Please try again.",
                ShadowToast.getTextOfLatestToast());
        assertStaysWithNothingStored();
    }
}
