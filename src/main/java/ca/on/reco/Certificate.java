/*
 * Shows a stored certificate image with its update time, lets the user pinch-zoom the image, and
 * offers the same toolbar link popup and navigation handlers as Home. onCreate applies an asset
 * font to the labels, then reads a Base64 image string and a time string from the default shared
 * preferences. It decodes the string to a bitmap and hands the image view to ImageAttacher for
 * zooming. Picking the feedback item starts an email chooser, and when it returns onActivityResult
 * shows a thank-you dialog.
 */
package ca.on.reco;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.imagezoom.ImageAttacher;

public class Certificate extends AppCompatActivity {


    ImageView certificate;
    Typeface customFont;

    TextView updatedOn;
    TextView possession;
    TextView dateTime;
    TextView homeText;
    TextView updateCertificateText;
    TextView viewCertificateText;
    /**
     * Toolbar icon that shows a white variant while the popup is open; OnDismissListener puts the
     * normal icon back.
     */
    ImageView openPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate);
        Toolbar actionBar = findViewById(R.id.tool_bar);

        // Java asserts are normally not enforced on Android, so a missing toolbar would surface as
        // a NullPointerException on the next call rather than here.
        assert actionBar != null;
        setSupportActionBar(actionBar);
        TextView titleText = actionBar.findViewById(R.id.title_text);
        // Hides the toolbar's own title text view.
        titleText.setVisibility(View.GONE);


        openPopup = actionBar.findViewById(R.id.openPopup);

        // One typeface is loaded from assets and shared by every label; the italic and bold looks
        // come from the style argument of setTypeface.
        customFont = Typeface.createFromAsset(getAssets(), "fonts/gotham_book.ttf");



        updatedOn = findViewById(R.id.title_updated_on);
        assert updatedOn != null;
        updatedOn.setTypeface(customFont);

        possession = findViewById(R.id.possession);
        assert possession != null;
        possession.setTypeface(customFont, Typeface.ITALIC);

        dateTime = findViewById(R.id.date_time);
        assert dateTime != null;
        dateTime.setTypeface(customFont);

        homeText = findViewById(R.id.home_text);
        assert homeText != null;
        homeText.setTypeface(customFont);

        updateCertificateText = findViewById(R.id.update_certificate_text);
        assert updateCertificateText != null;
        updateCertificateText.setTypeface(customFont);


        viewCertificateText = findViewById(R.id.view_certificate_text);
        assert viewCertificateText != null;
        viewCertificateText.setTypeface(customFont, Typeface.BOLD);

        certificate = findViewById(R.id.imageView);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to an empty string when no image has been stored under this key.
        String encodedImage = preferences.getString("certificateImage", "");
        // The update time is shown exactly as stored, or as empty text when the key is absent.
        dateTime.setText(preferences.getString("certificateUpdatingTime", ""));
        // With nothing stored there are no bytes to decode, so decodeByteArray returns null and
        // the view is left with no image.
        byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        certificate.setImageBitmap(bitmap);
        usingSimpleImage(certificate);
    }

    /**
     * Anchors the popup to the clicked view and wires both listeners before showing it, so the
     * icon swap below is undone when the menu closes by any route.
     */
    public void openPopup(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.setOnDismissListener(new OnDismissListener());
        popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener());
        popupMenu.inflate(R.menu.popup_menu);
        popupMenu.show();
        openPopup.setImageResource(R.drawable.link_icon_white);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The only request started here is the feedback chooser with code 20, so this dialog
        // follows that chooser returning; requestCode and resultCode are not read.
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
     * Wraps the image view in an ImageAttacher so the bitmap can be zoomed, and registers
     * listeners for matrix changes and taps on the image.
     */
    public void usingSimpleImage(ImageView imageView){
        ImageAttacher mAttacher = new ImageAttacher(imageView);
        // MAX_ZOOM and MIN_ZOOM are set through the class name, so they are static and apply to
        // every ImageAttacher, not just this one; here zoom ranges from 1x to 2x.
        ImageAttacher.MAX_ZOOM = 2.0f; //float max zoom can be
        ImageAttacher.MIN_ZOOM = 1.0f;

        // matrix change and tap listeners
        mAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
        mAttacher.setOnPhotoTapListener(new PhotoTapListener());


    }

    private class MatrixChangeListener implements ImageAttacher.OnMatrixChangedListener {

        @Override
        public void onMatrixChanged(RectF rect) {

        }
    }

    private class PhotoTapListener implements ImageAttacher.OnPhotoTapListener {

        @Override
        public void onPhotoTap(View view, float x, float y) {

        }
    }


    /**
     * Returns true for the three known items to mark the click as handled.
     */
    private class OnMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.reco_website:
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.agency.example"));
                    Certificate.this.startActivity(browserIntent);
                    return true;
                case R.id.myweb:
                    Intent browserIntentMyWeb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://myweb.agency.example/members"));
                    Certificate.this.startActivity(browserIntentMyWeb);
                    return true;
                case R.id.feedback:
                    // ACTION_SENDTO with a mailto URI limits the matching apps to email handlers;
                    // the subject is prefilled and the body starts empty.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:" +  "appfeedback@agency.example"));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "MyAgency Certificate - Feedback");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    try {
                        // The chooser is started for a result so that onActivityResult can show
                        // the thank-you dialog when it returns.
                        Certificate.this.startActivityForResult(Intent.createChooser(emailIntent, "Send feedback using..."), 20);
                    } catch (ActivityNotFoundException ex) {
                        // When no app can take the intent, a short toast is shown instead and the
                        // item still counts as handled.
                        Toast.makeText(Certificate.this, "No email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                default:
                    // Unknown items return false so normal menu handling can continue.
                    return false;
            }
        }
    }

    private class OnDismissListener implements PopupMenu.OnDismissListener {
        public void onDismiss(PopupMenu menu) {
            Certificate.this.openPopup.setImageResource(R.drawable.link_icon);

        }
    }

    /**
     * finish() only marks this activity to close, so startActivity still runs; the effect is that
     * Back from Home does not come back to this screen.
     */
    public void handleHome(View v) {
        finish();
        Intent homeIntent = new Intent(this, Home.class);
        startActivity(homeIntent);
    }

    /**
     * Opens Login to refresh the certificate, again finishing this screen first so it is not left
     * on the back stack.
     */
    public void handleUpdateCertificate(View v) {
        finish();
        Intent updateCertificate = new Intent(this, Login.class);
        startActivity(updateCertificate);
    }
}
