/*
 * Landing screen that applies two asset fonts to its labels and chooses which group of links to
 * show. It reads a loggedIn flag from the default shared preferences, which is false when never
 * stored, and only a true value swaps the before-login links for the after-login links. The
 * toolbar popup, its menu handler and the feedback dialog behave as they do in Certificate. The
 * navigation handlers finish this activity and then start Login or Certificate.
 */
package ca.on.reco;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

public class Home extends AppCompatActivity {

    TextView titleWelcome;
    TextView titleMyReco;
    TextView titleCertificate;
    TextView titleViewCertificate;
    TextView getCertificateText;
    TextView homeText;
    TextView updateCertificateText;
    TextView viewCertificateText;
    Typeface customFont;
    Typeface customFontBold;
    Button btnLearnMore;
    /**
     * Toolbar icon that is swapped to a white variant while the popup is shown and reset by
     * OnDismissListener.
     */
    ImageView openPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar actionBar = findViewById(R.id.tool_bar);

        assert actionBar != null;
        setSupportActionBar(actionBar);
        TextView titleText = actionBar.findViewById(R.id.title_text);
        titleText.setVisibility(View.GONE);
        openPopup = actionBar.findViewById(R.id.openPopup);
        // The regular and bold faces are separate font files, and the bold file is used directly
        // for the two headings.
        customFont = Typeface.createFromAsset(getAssets(), "fonts/gotham_book.ttf");
        customFontBold = Typeface.createFromAsset(getAssets(), "fonts/gotham_bold.ttf");

        titleWelcome = findViewById(R.id.title_welcome);
        assert titleWelcome != null;
        titleWelcome.setTypeface(customFont);

        titleMyReco = findViewById(R.id.my_richo);
        assert titleMyReco != null;
        titleMyReco.setTypeface(customFontBold);

        titleCertificate = findViewById(R.id.title_certificate);
        assert titleCertificate != null;
        titleCertificate.setTypeface(customFontBold);

        titleViewCertificate = findViewById(R.id.title_view_certificate);
        assert titleViewCertificate != null;
        titleViewCertificate.setTypeface(customFont);

        btnLearnMore = findViewById(R.id.btn_learn_more);
        assert btnLearnMore != null;
        btnLearnMore.setTypeface(customFont);
        // Clearing the transformation method removes any text transform the button style applies,
        // such as all caps, so the label shows as written.
        btnLearnMore.setTransformationMethod(null);

        homeText = findViewById(R.id.home_text);
        assert homeText != null;
        // Bold here is applied as a style on the regular face, not by using the bold font file.
        homeText.setTypeface(customFont, Typeface.BOLD);

        updateCertificateText = findViewById(R.id.update_certificate_text);
        assert updateCertificateText != null;
        updateCertificateText.setTypeface(customFont);

        viewCertificateText = findViewById(R.id.view_certificate_text);
        assert viewCertificateText != null;
        viewCertificateText.setTypeface(customFont);

        getCertificateText = findViewById(R.id.get_certificate_text);
        assert getCertificateText != null;
        getCertificateText.setTypeface(customFont, Typeface.BOLD);
        // Only a stored true flag changes the layout; when the flag is false the link groups stay
        // as declared in the layout.
        Boolean alreadyLoggedIn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("loggedIn", false);
        if(alreadyLoggedIn) {
            LinearLayout beforeLoginLinks = findViewById(R.id.before_login_links);
            assert beforeLoginLinks != null;
            // Hides the before-login links and shows the after-login links, so the two groups are
            // never shown together.
            beforeLoginLinks.setVisibility(View.GONE);
            LinearLayout afterLoginLinks = findViewById(R.id.after_login_links);
            assert afterLoginLinks != null;
            afterLoginLinks.setVisibility(View.VISIBLE);
        }

    }

    public void learnMore(View v) {
        // Opens the page in whatever app handles ACTION_VIEW for an http URI; no
        // ActivityNotFoundException handling is done here.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.agency.example/real-estate-professionals/resources/certificate-mobile-app/"));
        startActivity(browserIntent);
    }

    /**
     * Builds a new popup on each call, anchored to the clicked view, and shows it with the white
     * icon until dismissal.
     */
    public void openPopup(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.setOnDismissListener(new OnDismissListener());
        popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener());
        popupMenu.inflate(R.menu.popup_menu);
        popupMenu.show();
        openPopup.setImageResource(R.drawable.link_icon_white);
    }

    private class OnDismissListener implements PopupMenu.OnDismissListener {
        public void onDismiss(PopupMenu menu) {
            Home.this.openPopup.setImageResource(R.drawable.link_icon);

        }
    }

    private class OnMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        public boolean onMenuItemClick(MenuItem item) {
            // Each known item returns true to mark the click as handled, and any other item
            // returns false.
            switch (item.getItemId()) {
                case R.id.reco_website:
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.agency.example"));
                    Home.this.startActivity(browserIntent);
                    return true;
                case R.id.myweb:
                    Intent browserIntentMyWeb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://myweb.agency.example/members"));
                    Home.this.startActivity(browserIntentMyWeb);
                    return true;
                case R.id.feedback:
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    // The mailto URI with ACTION_SENDTO means only email apps match; the subject
                    // is prefilled and the body starts empty.
                    emailIntent.setData(Uri.parse("mailto:" + "appfeedback@agency.example"));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "MyAgency Certificate - Feedback");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    try {
                        // Started for a result with code 20 so that onActivityResult shows the
                        // thank-you dialog after the chooser returns.
                        Home.this.startActivityForResult(Intent.createChooser(emailIntent, "Send feedback using..."), 20);
                    } catch (ActivityNotFoundException ex) {
                        // Shown when no app can handle the email intent; the menu click is still
                        // reported as handled.
                        Toast.makeText(Home.this, "No email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                default:
                    return false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs when the feedback chooser returns and shows a dialog whose OK button only closes
        // it, whatever the result code.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Thank you for your feedback.");
        alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Finishes Home before opening Login, so Back from Login does not lead to this screen.
     */
    public void userLogin(View v) {
        finish();
        Intent loginIntent = new Intent(this, Login.class);
        startActivity(loginIntent);
    }

    /**
     * Starts the same Login screen as userLogin; it is reached from the after-login link group.
     */
    public void handleUpdateCertificate(View v) {
        finish();
        Intent updateCertificate = new Intent(this, Login.class);
        startActivity(updateCertificate);
    }

    /**
     * Opens Certificate, which reads the stored image and time itself, and closes Home so it is
     * not left on the back stack.
     */
    public void handleViewCertificate(View v) {
        finish();
        Intent viewCertificate = new Intent(this, Certificate.class);
        startActivity(viewCertificate);
    }
}
