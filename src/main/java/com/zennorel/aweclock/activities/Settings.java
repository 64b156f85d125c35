/*
 * Collects a free-text message from the user and, when the network check passes and the text is
 * not empty, stores it under "feedback" in Firebase Realtime Database together with the user's
 * mail address and a date. It also logs the message through the analytics wrapper, thanks the user
 * and closes. onCreate wires the three buttons to their listeners and loads the banner ad only
 * when the network check passes. The image button opens a gallery picker that writes a square crop
 * into a new PNG under "mypics" on external storage. The URI of that file is kept in
 * mCropImagedUri and read back in onActivityResult into the image field.
 */
package com.zennorel.aweclock.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zennorel.aweclock.R;
import com.zennorel.aweclock.firebase.MyFirebaseAnalytics;
import com.zennorel.aweclock.models.FeedbackData;
import com.zennorel.aweclock.utils.CodeResource;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.IOException;

public class Settings extends Activity
{

    private Button btn_send;
    private EditText et_text;
    private ImageButton ibtn_back;
    /**
     * Closes the screen without sending anything, so typed text is dropped.
     */
    private View.OnClickListener clk_back = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Settings.this.finish();
        }
    };

    /**
     * Holds the cropped picture decoded in onActivityResult and stays null until a pick succeeds.
     */
    private Bitmap image = null;
    /**
     * Set by createNewFile to the latest generated name; deleteImage finds its file by this name,
     * so it only works after createNewFile has run.
     */
    private String filename;
    /**
     * Set before the picker starts, so onActivityResult reads from the same file the crop was told
     * to write to.
     */
    private Uri mCropImagedUri;
    private ImageButton ibtn_select_image;
    private View.OnClickListener clk_select_image = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            selectImagefromGallery();
        }
    };

    private ProgressBar pb_send;

    private View.OnClickListener clk_send = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {

            String text = et_text.getText().toString();
            String mail_adres = CodeResource.getMailAddress(Settings.this);
            // Without a network the user gets a toast and the activity stays open with the text
            // kept.
            if (!CodeResource.checkInternet(Settings.this))
            {
                Toast.makeText(Settings.this, getString(R.string.no_net), Toast.LENGTH_SHORT).show();
            }
            else
            {

                // Only a length of 0 is rejected, so text made only of spaces is still sent.
                if (text.length() == 0)
                {
                    Toast.makeText(Settings.this, getString(R.string.empty_msj), Toast.LENGTH_SHORT).show();
                } else
                {

                    FeedbackData feedbackData = new FeedbackData(text, mail_adres, CodeResource.getDate());
                    DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference();
                    // push() creates a new unique child key, so each message becomes its own entry
                    // instead of replacing an earlier one.
                    String key = databaseRef.child("feedback").push().getKey();
                    // The write is not awaited: the toast and finish() follow at once, whatever
                    // the write's outcome.
                    databaseRef.child("feedback").child(key).setValue(feedbackData);
                    new MyFirebaseAnalytics(Settings.this).sendFeedBack(text, mail_adres);

                    Toast.makeText(Settings.this, getResources().getString(R.string.thx_for_comment), Toast.LENGTH_SHORT).show();
                    Settings.this.finish();
                }
            }

        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		et_text = (EditText) findViewById(R.id.settings_et_text);
		btn_send = (Button) findViewById(R.id._settings_btn_send);
        ibtn_back = (ImageButton) findViewById(R.id.settings_ibtn_back);
        pb_send = (ProgressBar) findViewById(R.id.settings_pb_send);
        ibtn_select_image = (ImageButton) findViewById(R.id.settings_ibtn_select_image);

		btn_send.setOnClickListener(clk_send);
        ibtn_back.setOnClickListener(clk_back);
        ibtn_select_image.setOnClickListener(clk_select_image);
        pb_send.setVisibility(View.GONE);


        // Offline, no ad is requested, so the banner view stays empty.
        if (CodeResource.checkInternet(Settings.this))
        {
            AdView mAdView_banner = (AdView) findViewById(R.id.adView_settings_banner);
            AdRequest adRequest_banner = new AdRequest.Builder().addTestDevice("25ACE48119AD7FB99853916555349334").build();
            mAdView_banner.loadAd(adRequest_banner);
        }
	}

    public void selectImagefromGallery() {

        Intent i = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // Asks the picker for a 1:1 crop scaled to 500 x 500 pixels, written to a file rather than
        // returned in the Intent ("return-data" false); this is why EXTRA_OUTPUT is set below.
        i.putExtra("crop", "true");
        i.putExtra("aspectX", 1);
        i.putExtra("aspectY", 1);
        i.putExtra("scale", true);
        i.putExtra("outputX", 500);
        i.putExtra("outputY", 500);
        i.putExtra("return-data",false);

        // createNewFile also records this name in filename.
        File f = createNewFile("CROP_");
        try {
            f.createNewFile();
        } catch (IOException ex) {
        }

        mCropImagedUri = Uri.fromFile(f);
        i.putExtra(MediaStore.EXTRA_OUTPUT, mCropImagedUri);

        // Request code 123 is the value onActivityResult checks for.
        startActivityForResult(i, 123);
    }

    /**
     * A null or empty prefix falls back to "IMG_", and the name is prefix + current milliseconds +
     * ".png", e.g. "CROP_" and 12345 give "CROP_12345.png". mkdir creates only the last directory
     * level. A file that already has the name is deleted and recreated empty; otherwise the file
     * is only described here and the caller creates it.
     */
    private File createNewFile(String prefix){
        if(prefix==null || "".equalsIgnoreCase(prefix)){
            prefix="IMG_";
        }
        File newDirectory = new File(Environment.getExternalStorageDirectory()+"/mypics/");
        if(!newDirectory.exists()){
            newDirectory.mkdir();
        }
        this.filename = (prefix+System.currentTimeMillis()+".png");
        File file = new File(newDirectory,this.filename);
        if(file.exists()){
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Removes the file named by filename from "mypics" if both the directory and the file exist;
     * otherwise it does nothing.
     */
    private void deleteImage(){
        File newDirectory = new File(Environment.getExternalStorageDirectory()+"/mypics/");
        if(newDirectory.exists()){
            File file = new File(newDirectory,(this.filename));
            if(file.exists()){
                file.delete();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a cancelled pick, leaves image as it was.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            // A non-null Intent is required, even though the bitmap is read from mCropImagedUri
            // rather than from data.
            if(data != null){
                try {
                    // On an I/O failure the stack trace is printed and no toast appears.
                    image = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mCropImagedUri);

                    Toast.makeText(this, getResources().getString(R.string.photo_add), Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
