/*
 * Runs the clock editor: four settings fragments shown in rl_cont change a CompClock preview, and
 * the activity acts as their IntProcess callback, passing setters and getters straight to that
 * clock. A background can come from a gallery pick with cropping, from a camera photo that is then
 * sent to a crop activity, or from a library bitmap. The results come back through
 * onActivityResult, keyed by request code, using the shared mCropImagedUri and filename fields.
 * Saving writes the clock bitmap as a PNG, inserts a tclock row that points at it, advances the
 * image_id counter, logs analytics and may show an interstitial before finishing. opened_frag
 * records which fragment panel is open and is shared by openFrag, closePage and onBackPressed.
 */
package com.zennorel.aweclock.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zennorel.aweclock.R;
import com.zennorel.aweclock.database.DbHelper;
import com.zennorel.aweclock.firebase.MyFirebaseAnalytics;
import com.zennorel.aweclock.fragments.FragBg;
import com.zennorel.aweclock.fragments.FragHand;
import com.zennorel.aweclock.fragments.FragNumber;
import com.zennorel.aweclock.fragments.FragStroke;
import com.zennorel.aweclock.interfaces.IntProcess;
import com.zennorel.aweclock.utils.CodeResource;
import com.zennorel.aweclock.widgets.CompClock;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NewAndEditClock extends Activity implements IntProcess {
    private ImageButton ibtn_handhour,ibtn_bg,ibtn_numbers,ibtn_stroke,ibtn_clock_save;
    private CompClock clock;
    private FrameLayout rl_cont;
    /**
     * Request codes that let onActivityResult tell the gallery, camera and crop results apart.
     */
    private int FROM_GALLERY=123, FROM_CAMERA=1888,CROP_IMAGE=5;
    /**
     * Set just before the gallery or camera activity starts and read back when its result arrives.
     */
    private Uri mCropImagedUri;
    private DbHelper db_help;
    private SQLiteDatabase database;
    /**
     * Name of the last file made by createNewFile; deleteImage removes that file.
     */
    private String filename;
    /**
     * Stays null when there was no connection during onCreate.
     */
    private InterstitialAd interstitial;
    /**
     * The four panel buttons map to openFrag indices 0 to 3: hand, background, numbers and stroke.
     */
    private View.OnClickListener clk_handhour = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openFrag(0);
        }
    };
    private View.OnClickListener clk_bg = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openFrag(1);
        }
    };
    private View.OnClickListener clk_numbers = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openFrag(2);
        }
    };
    private View.OnClickListener clk_stroke = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openFrag(3);
        }
    };
    private int[] frag_list = {R.layout.frag_hand, R.layout.frag_kat, R.layout.frag_set_number, R.layout.frag_stroke};
    private View.OnClickListener clk_clock_save = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveClock();
        }
    };
    private ShowcaseView showcaseView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_and_edit_clock);
        //Init AD
        if(CodeResource.checkInternet(NewAndEditClock.this)){
            //Init interstitial
            interstitial = new InterstitialAd(NewAndEditClock.this);
            interstitial.setAdUnitId(getString(R.string.AD_UNIT_ID));
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
            interstitial.loadAd(adRequest);
            //Init banner
            AdView mAdView = (AdView) findViewById(R.id.adView_banner);
            AdRequest adRequestBanner = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
            mAdView.loadAd(adRequestBanner);
        }

        db_help = new DbHelper(this);
        ibtn_handhour = (ImageButton)findViewById(R.id.n_ibtn_handhour);
        ibtn_bg = (ImageButton)findViewById(R.id.n_ibtn_bg);
        ibtn_numbers = (ImageButton)findViewById(R.id.n_ibtn_numbers);
        ibtn_stroke = (ImageButton)findViewById(R.id.n_ibtn_stroke);
        clock = (CompClock)findViewById(R.id.customclock);

        ibtn_clock_save = (ImageButton)findViewById(R.id.n_ibtn_clock_save);

        ibtn_handhour.setOnClickListener(clk_handhour);
        ibtn_bg.setOnClickListener(clk_bg);
        ibtn_numbers.setOnClickListener(clk_numbers);
        ibtn_stroke.setOnClickListener(clk_stroke);
        ibtn_clock_save.setOnClickListener(clk_clock_save);

        rl_cont = (FrameLayout)findViewById(R.id.rl_cont);

        // Built here so showcaseView is non-null before any panel button can reach openFrag.
        showShowCaseBG();
    }
    /**
     * Toggles the panels: a new index replaces the fragment in rl_cont and shows it, while the
     * index already open hides the container and resets opened_frag to -1. Example: with 1 open,
     * openFrag(1) hides it; openFrag(2) then puts in a new FragNumber.
     */
    private void openFrag(int which_frag){
        closeKeyboard();
        // The first panel click dismisses the intro overlay.
        if(showcaseView.isShowing())
            showcaseView.hide();
        FragmentManager fm = getFragmentManager();
        if(which_frag!=opened_frag){
            //show frag
            switch (which_frag){
                case 0:
                    fm.beginTransaction().replace(R.id.rl_cont, new FragHand()).commit();
                    rl_cont.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    fm.beginTransaction().replace(R.id.rl_cont, new FragBg()).commit();
                    rl_cont.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    fm.beginTransaction().replace(R.id.rl_cont, new FragNumber()).commit();
                    rl_cont.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    fm.beginTransaction().replace(R.id.rl_cont, new FragStroke()).commit();
                    rl_cont.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // Also set for an index outside 0 to 3, so a second call with that index takes the
            // hide branch.
            opened_frag=which_frag;
        }else{
            // The container is only hidden, not emptied, but reopening always puts in a new
            // fragment because opened_frag is now -1.
            rl_cont.setVisibility(View.GONE);
            opened_frag=-1;
        }
    }
    @Override
    public void setStrokeColor(String color) {
        clock.setStrokeColor(color);
    }
    @Override
    public void setStrokeStyle(int style) {
        clock.setStrokeStyle(style);
    }
    @Override
    public void setStrokeSize(int size) {
        clock.setStrokeSize(size);
    }
    @Override
    public void setBackGround(Bitmap bg_image) {
        clock.setBackGround(bg_image);
    }
    @Override
    public void setSelectGalleryBackGround() {
        // The crop extras ask the picker to return a square 500 by 500 image written to a file
        // rather than in the Intent.
        Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        i.putExtra("crop", "true");//指定是否需要剪裁，"true"即剪裁
        i.putExtra("aspectX", 1);//X / Y比例
        i.putExtra("aspectY", 1);
        i.putExtra("scale", true);
        i.putExtra("outputX", 500);//输出图片大小
        i.putExtra("outputY", 500);
        i.putExtra("return-data", false);//是否需要返回值

        // The crop result is written here, so the file is created on disk before its Uri is passed
        // as the output.
        File f = createNewFile("CROP_");
        try {
            f.createNewFile();
        } catch (IOException e) {}
        mCropImagedUri = Uri.fromFile(f);
        i.putExtra(MediaStore.EXTRA_OUTPUT, mCropImagedUri);
        startActivityForResult(i, FROM_GALLERY);

    }
    @Override
    public void setSelectCameraBackGround() {
        // The camera writes the photo to mCropImagedUri, which then goes through
        // cropImageAIntent before reaching the clock.
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo is written to a new CAM_ file, and the same Uri is handed to the crop step in
        // onActivityResult.
        mCropImagedUri = Uri.fromFile(createNewFile("CAM_"));
        i.putExtra(MediaStore.EXTRA_OUTPUT, mCropImagedUri);
        startActivityForResult(i, FROM_CAMERA);
    }

    @Override
    public void setSelectLibraryBackgound(Bitmap backgound) {
        clock.setBackGround(backgound);
        // Library and crop backgrounds are tagged "c" and gallery picks "g"; getBackGroundType
        // passes this tag into the analytics logged by saveClock.
        clock.setBackGroundType("c");
        // closePage calls openFrag(1), so with the background panel open (opened_frag 1) this
        // hides it.
        closePage();
    }

    /**
     * A null or empty prefix becomes "IMG_". mkdir makes only the last folder level, and a name
     * that already exists is deleted and recreated empty. Otherwise only the File object is
     * returned and nothing is written to disk.
     */
    private File createNewFile(String prefix){
        if(prefix==null || "".equalsIgnoreCase(prefix)){
            prefix = "IMG_";
        }
        File newDirectory = new File(Environment.getExternalStorageDirectory()+"/mypics/");
        if(!newDirectory.exists()){
            if(newDirectory.mkdir()){}
        }
        // The name is stored in the field for deleteImage; for example, prefix "CAM_" at 12345 ms
        // gives "CAM_12345.png".
        filename = prefix+System.currentTimeMillis()+".png";
        File file = new File(newDirectory,filename);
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
     * Removes the file from the latest createNewFile call, if it is still in the mypics folder.
     */
    private void deleteImage(){
        File newDirectory = new File(Environment.getExternalStorageDirectory()+"/mypics/");
        if(newDirectory.exists()){
            File file = new File(newDirectory,filename);
            if(file.exists()){
                file.delete();
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gallery bitmap is read back from the crop file at mCropImagedUri rather than from
        // the Intent, yet a non-null Intent is still required.
        if (requestCode == FROM_GALLERY && resultCode == RESULT_OK && null != data) {
            try {
                Bitmap photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mCropImagedUri);
                clock.setBackGround(photo);
                clock.setBackGroundType("g");
                // The temporary crop file is deleted once its bitmap is in memory.
                deleteImage();
                closePage();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else if(requestCode == FROM_CAMERA && resultCode == RESULT_OK){
            // A camera that was given an output file may return no Intent.
            try{
                // The camera result gets its own cropping pass, whose result returns under
                // CROP_IMAGE.
                cropImageAIntent(mCropImagedUri);


            }catch (Exception e){
                e.printStackTrace();
            }
        }else if(requestCode == CROP_IMAGE && resultCode == RESULT_OK && null != data){
            // The crop activity was asked for return-data, so the cropped bitmap comes back in the
            // "data" extra.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            clock.setBackGround(photo);
            clock.setBackGroundType("c");
            closePage();
        }
    }
    /**
     * Starts the platform crop action on the given image for a square 500 by 500 result returned
     * in the Intent. Any exception, such as no app handling the action, is printed and no result
     * follows.
     */
    private void cropImageAIntent(Uri data){
        try{
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(data, "image/*");
            cropIntent.putExtra("crop","true");
            cropIntent.putExtra("aspectX", 1);//X / Y比例
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX",500);
            cropIntent.putExtra("outputY",500);
            cropIntent.putExtra("return-data", true);
            startActivityForResult(cropIntent,CROP_IMAGE);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void setNumberSize(int size) {
        clock.setNumberSize(size);
    }

    @Override
    public void setNumberStyle(String style) {
        clock.setNumberStyle(style);
    }

    @Override
    public void setNumberColor(String color) {
        clock.setNumberColor(color);
    }

    @Override
    public void setNumberSpace(int space) {
        clock.setNumberSpace(space);
    }

    @Override
    public String getStrokeColor() {
        return clock.getStrokeColor();
    }

    @Override
    public int getStrokeStyle() {
        return clock.getStrokeStyle();
    }

    @Override
    public int getStrokeSize() {
        return clock.getStrokeSize();
    }

    @Override
    public int getNumberSize() {
        return clock.getNumberSize();
    }

    @Override
    public String getNumberColor() {
        return clock.getNumberColor();
    }

    @Override
    public int getNumberSpace() {
        return clock.getNumberSpace();
    }
    @Override
    public int getHandSize() {
        return clock.getHandSize();
    }
    /**
     * Records the last size passed to setHandSize.
     */
    private int hand_size;
    @Override
    public void setHandStyle(String style) {
        hand_style = style;
        clock.setHandStyle(style);
    }
    @Override
    public void setHandSize(int size) {
        hand_size = size;
        clock.setHandSize(size);
    }
    @Override
    public void closePage() {
        openFrag(1);
    }
    /**
     * Keeps the last style passed to setHandStyle, "1" if none was chosen; saveClock stores this
     * value rather than reading a style from the clock.
     */
    private String hand_style = "1";
    /**
     * The id is the stored counter plus one, so the first save uses 1 and writes clockbg-1.png.
     * The bitmap is written before anything else; if that fails the method returns with a toast
     * and the counter stays unchanged, so the next attempt reuses the same id. After the database
     * row and analytics, the counter is saved and the activity finishes.
     */
    private void saveClock(){
        SharedPreferences sp = getSharedPreferences("data",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        int id = sp.getInt("image_id",0);
        id=id+1;
        String clock_hand_style = hand_style;
        int clock_hand_size = clock.getHandSize();
        Bitmap clock_bg = clock.getBitmap();
        if(!saveClockBG(clock_bg,id)){
            Toast.makeText(getApplicationContext(), getString(R.string.try_again), Toast.LENGTH_LONG).show();
            return;
        }
        saveClockDB(id,clock_hand_style,clock_hand_size);
        new MyFirebaseAnalytics(this).saveClock(clock_hand_style, String.valueOf(clock_hand_size),
                String.valueOf(clock.getStrokeStyle()), String.valueOf(clock.getStrokeSize()), clock.getStrokeColor(),
                clock.getBackGroundType(), clock.getNumberStyle(), String.valueOf(clock.getNumberSize()),
                clock.getNumberColor(), String.valueOf(clock.getNumberSpace()));
        // The counter is written only after the file and row exist; commit writes it at once.
        editor.putInt("image_id", id);
        editor.commit();
        // The interstitial is shown only when it has finished loading; the toast and finish follow
        // either way.
        if(CodeResource.checkInternet(NewAndEditClock.this)){
            // the ad is only created when there was a connection in onCreate
            if(interstitial != null && interstitial.isLoaded()){
                interstitial.show();
            }
        }
        String message = getString(R.string.message_widgetmenu);
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        finish();
    }
    /**
     * The file goes to the app-private "clocks" directory, named by id, so the dial value in the
     * row points at it. PNG is lossless, so the quality argument has no effect. Gives false when
     * the file could not be written.
     */
    private boolean saveClockBG(Bitmap clock_bg,int id){
        // For example, id 7 gives clockbg-7.png, matching a row whose dial is 7.
        String file_name = "clockbg-"+id+".png";
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // getDir creates the private "clocks" folder on first use.
        File directory = cw.getDir("clocks", Context.MODE_PRIVATE);
        File mypath = new File(directory, file_name);
        // try-with-resources closes the stream on both success and failure.
        try (FileOutputStream fileOutputStream = new FileOutputStream(mypath)) {
            clock_bg.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Inserts one tclock row whose dial is the id of the saved PNG, together with the hand style
     * and size. A new DbHelper replaces the field each time, an SQLiteException is caught without
     * stopping the save, and the finally block closes the database and helper.
     */
    private void saveClockDB(int image_id,String c_hand_style,int c_hand_size){
        try{
            db_help = new DbHelper(getApplicationContext());
            database = db_help.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("dial", image_id);
            values.put("hand_style",c_hand_style);
            values.put("hand_size",c_hand_size);
            database.insert("tclock", null, values);
        }catch (SQLiteException se) {

        } finally {
            if(database != null) {
                database.close();
            }
            if(db_help != null) {
                db_help.close();
            }
        }
    }
    @Override
    public void onBackPressed() {
        // Back first closes an open settings panel; only with no panel open does it ask whether to
        // save.
        if(opened_frag!=-1){
            rl_cont.setVisibility(View.GONE);
            opened_frag=-1;
        }else{
            AlertDialog.Builder dialog_dont_save = new AlertDialog.Builder(this);
            dialog_dont_save.setTitle(getResources().getString(R.string.dialog_dont_save));
            dialog_dont_save.setNegativeButton(getString(R.string.clock_dont_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The same ad check as in saveClock runs before leaving without saving.
                    if(CodeResource.checkInternet(NewAndEditClock.this)){
                        if(interstitial != null && interstitial.isLoaded()){
                            interstitial.show();
                        }
                    }
                    finish();
                }
            });
            dialog_dont_save.setPositiveButton(getString(R.string.clock_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // saveClock finishes the activity itself if the bitmap is saved.
                    saveClock();
                }
            });
            dialog_dont_save.show();
        }
    }
    /**
     * -1 means no panel is open; 0 to 3 match the openFrag indices.
     */
    private int opened_frag=-1;
    private void showShowCaseBG(){
        // The overlay text is four localized labels, each with a bullet and blank lines between
        // them.
        String content_text ="\n" +
                "\n" +
                "\n" +
                "\n" +
                "∙ "+ getString(R.string.background)+
                "\n" +
                "\n" +
                "∙ "+ getString(R.string.handhour)+
                "\n" +
                "\n" +
                "∙ "+ getString(R.string.stroke)+
                "\n" +
                "\n" +
                "∙ "+ getString(R.string.numbers);

        //ibtn_bg
        showcaseView = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(R.id.n_ibtn_bg,this))
                .hideOnTouchOutside()
                .setStyle(R.style.ShowcaseThemeShare)
                .setContentText(content_text)
                .singleShot(5)
                .build();
        showcaseView.hideButton();
        showcaseView.setDetailTextAlignment(Layout.Alignment.ALIGN_CENTER);
        showcaseView.setTitleTextAlignment(Layout.Alignment.ALIGN_CENTER);
        // Puts the overlay's button area at the bottom left, inset by button_margin on every side.
        int margin = (int) getResources().getDimension(R.dimen.button_margin);
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lps.setMargins(margin, margin, margin, margin);
        showcaseView.setButtonPosition(lps);
    }
    private void closeKeyboard(){
        // With no focused view there is no keyboard window to hide.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


}
