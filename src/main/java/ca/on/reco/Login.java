package ca.on.reco;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcClient;

/**
 * Login Activity
 */

public class Login extends AppCompatActivity {

    ProgressDialog barProgressDialog;
    Typeface customFont, customFontBold;
    boolean loginUserSuccess = false, exceptionOccured = false;
    EditText email, password;
    String requestUrl, exceptionString, imageName;
    Button btnLogin, btnLoginAlt;
    TextView titleWelcome, forgotPassword, note, titleMyReco, titleCertificate;
    TextView updateCertificateText,viewCertificateText, homeText, homeTextSingle;
    ImageView openPopup;
    String months[] = {"Jan", "Feb", "Mar", "Apr",  "May", "Jun", "Jul",
            "Aug", "Sep", "Oct", "Nov", "Dec"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Set toolbar.
        Toolbar actionBar = findViewById(R.id.tool_bar);
        assert actionBar != null;
        openPopup = actionBar.findViewById(R.id.openPopup);
        setSupportActionBar(actionBar);

        ActionBar actionBarAndroid = getSupportActionBar();
        assert actionBarAndroid != null;
        actionBarAndroid.setDisplayShowTitleEnabled(false);
        actionBarAndroid.setDefaultDisplayHomeAsUpEnabled(false);


        // Load custom fonts.
        customFont = Typeface.createFromAsset(getAssets(), "fonts/gotham_book.ttf");
        customFontBold = Typeface.createFromAsset(getAssets(), "fonts/gotham_bold.ttf");

        // Mark down EditTexts
        email = findViewById(R.id.email);
        assert email != null;
        email.setTypeface(customFont);

        password = findViewById(R.id.password);
        assert password != null;
        password.setTypeface(customFont);

        // Set Titles,
        titleWelcome = findViewById(R.id.title_welcome);
        assert titleWelcome != null;
        titleWelcome.setTypeface(customFont);

        titleMyReco = findViewById(R.id.my_richo);
        assert titleMyReco != null;
        titleMyReco.setTypeface(customFontBold);

        titleCertificate = findViewById(R.id.title_certificate);
        assert titleCertificate != null;
        titleCertificate.setTypeface(customFontBold);

        // Set Font for login button for both configurations.
        btnLogin = findViewById(R.id.btn_login);
        assert btnLogin != null;
        btnLogin.setTypeface(customFont);
        // Clearing the transformation method keeps the button label in the case it was written in
        // rather than all caps.
        btnLogin.setTransformationMethod(null);

        // Remaining texts on screen.
        forgotPassword = findViewById(R.id.forgot_password);
        assert forgotPassword != null;
        forgotPassword.setTypeface(customFont);

        note = findViewById(R.id.note);
        assert note != null;
        note.setTypeface(customFont);


        // Setting font for text views on alternative login page.
        btnLoginAlt = findViewById(R.id.btn_login_alt);
        assert btnLoginAlt != null;
        btnLoginAlt.setTypeface(customFont);
        btnLoginAlt.setTransformationMethod(null);

        homeText = findViewById(R.id.home_text);
        assert homeText != null;
        homeText.setTypeface(customFont);

        updateCertificateText = findViewById(R.id.update_certificate_text);
        assert updateCertificateText != null;
        updateCertificateText.setTypeface(customFont, Typeface.BOLD);

        viewCertificateText = findViewById(R.id.view_certificate_text);
        assert viewCertificateText != null;
        viewCertificateText.setTypeface(customFont);

        homeTextSingle = findViewById(R.id.home_text_single);
        assert homeTextSingle != null;
        homeTextSingle.setTypeface(customFont, Typeface.BOLD);


        // Set 'Home' view to VISIBLE if user is already logged in.
        Boolean alreadyLoggedIn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("loggedIn", false);
        // Both link groups exist in the layout; this swaps which one is visible for a returning
        // user.
        if(alreadyLoggedIn){
            LinearLayout beforeLoginLinks = findViewById(R.id.before_login_links);
            assert beforeLoginLinks != null;
            beforeLoginLinks.setVisibility(View.GONE);

            LinearLayout afterLoginLinks = findViewById(R.id.after_login_links);
            assert afterLoginLinks != null;
            afterLoginLinks.setVisibility(View.VISIBLE);
        }

        /*
         * Check the density of the screen of the device.
         * Low and medium density screens use the alternative login layout.
         */
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Only low and medium densities switch to the alternative layout; every other density
        // keeps the default login form.
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                blackBerry();
                break;
        }
    }

    /*
     * Special view for BlackBerry device.
     */
    public void blackBerry() {
        LinearLayout loginForm = findViewById(R.id.login_form);
        assert loginForm != null;
        loginForm.setVisibility(View.GONE);

        LinearLayout loginFormAlternative = findViewById(R.id.login_alternative);
        assert loginFormAlternative != null;
        loginFormAlternative.setVisibility(View.VISIBLE);
    }

    /*
     * Opens the Popup with options when link icon in toolbar is tapped.
     * Once the popup is dismissed, changes the icon to normal state.
     */
    public void openPopup(View v){

        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.setOnDismissListener(new OnDismissListener());
        popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener());
        popupMenu.inflate(R.menu.popup_menu);
        popupMenu.show();

        // The icon turns white while the popup is open; OnDismissListener restores it, so both
        // listeners must stay attached.
        openPopup.setImageResource(R.drawable.link_icon_white);
    }

    // Menu Item click listener for popup menu items.
    private class OnMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {

            switch (item.getItemId()) {

                case R.id.reco_website:
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.council.example"));
                    startActivity(browserIntent);
                    return true;

                case R.id.myweb:
                    Intent browserIntentMyWeb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://myweb.council.example/members"));
                    startActivity(browserIntentMyWeb);
                    return true;

                case R.id.feedback:
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:appfeedback@council.example"));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "MyRECO Certificate - Feedback");
                    // An empty body lets the mail client open with only the subject filled in.
                    emailIntent.putExtra(Intent.EXTRA_TEXT,"");
                    try {
                        // createChooser wraps the intent. ActivityNotFoundException is caught so a
                        // device without a mail client shows a toast instead of crashing.
                        startActivityForResult(Intent.createChooser(emailIntent, "Send feedback using..."), 20);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(Login.this, "No email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                    return true;

                default:
                    // Returning false leaves unknown items to other handlers.
                    return false;

            }
        }
    }

    // Changing the link icon to normal state on dismissal of popup menu.
    private class OnDismissListener implements PopupMenu.OnDismissListener {
        @Override
        public void onDismiss(PopupMenu menu) {
            openPopup.setImageResource(R.drawable.link_icon);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // Setting Dialog Message
        alertDialogBuilder.setMessage("Thank you for your feedback.");

        alertDialogBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {

                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /*
     * Performed when 'Log In' button is tapped in screen configuration that is used for
     * most of the devices.
     */
    public void userLogin (View v) {
        initiateLogin();
    }

    /*
     * Method to perform the checks and initiate login process once 'Log In' is tapped.
     */
    public void initiateLogin() {
        // Check for empty values in email and password.
        if ( email.getText().toString().equals("") ) {
            // Setting error message on fields.
            email.setError("Please enter email");
        } else if (password.getText().toString().equals("") ) {
            password.setError("Please enter password");
        } else {

            barProgressDialog = new ProgressDialog(Login.this);
            // Cancelling the dialog does not stop the task; its onPostExecute still runs and may
            // start the download.
            barProgressDialog.setCancelable(true);
            barProgressDialog.setMessage("Authenticating...");
            barProgressDialog.show();
            // Clear the state left by any earlier attempt.
            loginUserSuccess = false;
            exceptionOccured = false;
            new AuthenticateUser().execute("https://www.council.example/MobileService/Mobile.rem",
                    email.getText().toString().trim(), password.getText().toString().trim());
        }
    }

    /*
     * Method executed when 'Log In' is tapped in alternate configuration.
     */
    public void userLoginAlt(View v) {
        // Alternate configuration of screen, login form shown in a dialog.

        LayoutInflater layoutInflater;
        View dialogView;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        layoutInflater = getLayoutInflater();
        // The dialog carries its own email, password and button views with the same ids as the
        // main form.
        dialogView = layoutInflater.inflate(R.layout.layout_login_dialog, null);
        alertDialogBuilder.setView(dialogView);

        // Create the AlertDialog and show it.
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        // Fonts for email and password.
        email = dialogView.findViewById(R.id.email);
        assert email != null;
        email.setTypeface(customFont);

        password = dialogView.findViewById(R.id.password);
        assert password != null;
        password.setTypeface(customFont);

        btnLogin = dialogView.findViewById(R.id.btn_login);
        assert btnLogin != null;
        btnLogin.setTypeface(customFont);
        btnLogin.setTransformationMethod(null);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initiateLogin();
            }
        });
    }

    /*
     * Performed when 'Forgot your password?' is tapped.
     */
    public void forgotPasswordAction(View v){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://myweb.council.example/members/MyWebForgotPwd.aspx"));
        startActivity(browserIntent);
    }

    /*
     * Performed to go back to Home from login page.
     */
    public void homeActivityAction(View v) {
        finish();
    }

    /*
     * Performed when 'Home' is tapped.
     * Used for devices that have alternate screen condition.
     */
    public void handleHome(View v){
        finish();
        // finish() is called first so Login is not left behind Home on the back stack.
        Intent homeIntent = new Intent(this,Home.class);
        startActivity(homeIntent);
    }

    /*
     * Performed when 'View Certificate' is tapped.
     * Used for devices that have alternate screen condition.
     */
    public void handleViewCertificate(View v){
        finish();
        Intent viewCertificate = new Intent (this,Certificate.class);
        startActivity(viewCertificate);
    }

    // Async task to authenticate user.
    class AuthenticateUser extends AsyncTask<String, Void, Void> {
        Object result;
        @Override
        protected Void doInBackground(String... Details) {
            try {
                // Using XML-RPC to get required data by sending username and password.
                XmlRpcClient client = new XmlRpcClient(new URL(Details[0]));
                Vector<String> params = new Vector<>();
                // The parameter order is email first, then password, both trimmed by the caller.
                params.addElement(Details[1]);
                params.addElement(Details[2]);
                result = client.execute("RecoMobileTest", params);

                // Determine whether if login was successful or no.
                loginUserSuccess = result.toString().contains("Certificates");
                Log.i("Result", result.toString());

                // If login was successful, set the URL of certificate so that user can download it.
                if (loginUserSuccess) {
                    requestUrl = result.toString();
                    String[] split = result.toString().split("/");
                    // The last path segment becomes the server file name passed to DeleteFile
                    // later; a result ending in "/a/b.png" gives "b.png". A result with no slash
                    // gives the whole string.
                    imageName = split[(split.length)-1];
                }
            } catch (Exception ex) {
                exceptionOccured = true;
                exceptionString = ex.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if (loginUserSuccess) {
                Toast.makeText(Login.this, "Login Successful", Toast.LENGTH_LONG).show();
                // The same progress dialog is reused for the download step rather than dismissed,
                // so the user sees one continuous wait.
                barProgressDialog.setMessage("Downloading your certificate...");
                // Downloading the certificate from URL.
                new GetImages(requestUrl).execute();

            } else {
                barProgressDialog.dismiss();
                //Alert Box
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Login.this);
                // result is null when an exception was thrown before the server replied.
                if(result != null) {
                    alertDialogBuilder.setMessage(result.toString());
                } else {
                    alertDialogBuilder.setMessage("Exception Occured");
                }

                alertDialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                            }
                        });

                // Create the AlertDialog and show it.
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

            // If an exception occurred, display it.
            if(exceptionOccured){
                Toast.makeText(Login.this, exceptionString, Toast.LENGTH_LONG).show();
            }
        }
    }

    // To delete the certificate on server machine once certificate is downloaded.
    class DeleteCertificate extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... Details) {
            try {
                XmlRpcClient client = new XmlRpcClient(new URL(Details[0]));
                Vector<String> params = new Vector<>();
                params.addElement(Details[1]);
                // The only parameter is the file name taken from the login result.
                client.execute("DeleteFile", params);
            } catch (Exception ex) {
                exceptionOccured = true;
                exceptionString = ex.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (exceptionOccured) {
                Toast.makeText(Login.this, exceptionString, Toast.LENGTH_LONG).show();
            }
        }
    }

    // The task used to download and save the certificate.
    private class GetImages extends AsyncTask<Object, Object, Object> {
        private String requestUrl;
        private Bitmap bitmap;
        private FileOutputStream fos;
        boolean fileDownloaded = false;

        private GetImages(String requestUrl) {
            this.requestUrl = requestUrl;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                // Downloading the file.
                try (InputStream in = new URL(requestUrl).openConnection().getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }

                // Resize the image after it has been downloaded.
                int w = 1652,h = 2338;
                // The target height keeps the width-to-height ratio of 1652 by 2338. The ratio is
                // about 0.7066, so 1000 / 0.7066 is about 1415.25, which truncates to a 1000 by
                // 1415 bitmap.
                double ratio = (double) w / h;
                int requiredWidth = 1000;
                int reqHeight = (int) (requiredWidth / ratio);
                bitmap = Bitmap.createScaledBitmap(bitmap, requiredWidth, reqHeight, true);

                // Encoding the image as string and saving it to preferences.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream .toByteArray();

                // Base64.DEFAULT inserts line breaks; whatever decodes certificateImage must
                // accept them.
                String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Login.this).edit();
                editor.putString("certificateImage", encodedImage);

                // Setting the date and time.
                GregorianCalendar gcalendar = new GregorianCalendar();
                // Calendar.MONTH is zero-based, so it indexes months directly (0 gives "Jan").
                // HOUR is the 12-hour field from 0 to 11; its 0 (noon or midnight) is written "12".
                // Single-digit hours and minutes are zero-padded, so 7 becomes "07".
                int hour = (gcalendar.get(Calendar.HOUR) == 0) ? 12 : gcalendar.get(Calendar.HOUR);
                String dateTimeString = months[gcalendar.get(Calendar.MONTH)]+" "+
                        gcalendar.get(Calendar.DATE)+" "+gcalendar.get(Calendar.YEAR)+", "+
                        ((hour<10)? ( "0" + hour ) : hour) +":"+
                        ((gcalendar.get(Calendar.MINUTE)<10)? ( "0" + gcalendar.get(Calendar.MINUTE) ) : gcalendar.get(Calendar.MINUTE)) +" ";

                switch(gcalendar.get(Calendar.AM_PM)){
                    case Calendar.AM: dateTimeString = dateTimeString + "AM"; break;
                    default: dateTimeString = dateTimeString + "PM";
                }

                editor.putString("certificateUpdatingTime", dateTimeString);
                // loggedIn is set only after the certificate is encoded and stored, in the same
                // edit. onCreate reads this flag to show the after-login links.
                editor.putBoolean("loggedIn", true);
                // All three keys are committed together by apply(), so a failure earlier in the
                // try leaves every stored value unchanged.
                editor.apply();
                fileDownloaded = true;

            } catch (Exception e) {
                fileDownloaded = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object path) {
            // The progress dialog shown in initiateLogin stays up through both tasks. It is closed
            // here on a completed download, or in AuthenticateUser.onPostExecute when login fails.
            barProgressDialog.dismiss();

            // Once the file has been downloaded and successfully saved, delete it from server.
            if (fileDownloaded) {
                // The server copy is deleted only after the local copy has been saved. A failed
                // download keeps it on the server so the user can retry.
                new DeleteCertificate().execute("https://www.council.example/MobileService/Mobile.rem", imageName);
                // finish() only marks this activity to close, so the startActivity below still
                // runs and Certificate replaces Login on the stack.
                Login.this.finish();

                Intent viewCertificate = new Intent (Login.this,Certificate.class);
                startActivity(viewCertificate);
            } else {
                Toast.makeText(Login.this, "Error occurred in downloading your certificate. Please try again.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
