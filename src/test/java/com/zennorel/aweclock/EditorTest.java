/*
 * Tests NewAndEditClock as the main screen's add button opens it. Covered are the hands, numbers
 * and border panels, the three background sources (gallery crop, camera photo plus crop, online
 * library) and the back-press prompt. Results are checked from outside: the tclock rows, pixels of
 * the saved dial PNG, and the centre pixel of the live CompClock preview. count and ring assume a
 * 500 px square dial centred at (250, 250). The library test fills Firebase database nodes and
 * files under the storage folder before it opens the editor.
 */
package com.zennorel.aweclock;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.zennorel.aweclock.activities.MainActivity;
import com.zennorel.aweclock.activities.NewAndEditClock;
import com.zennorel.aweclock.database.DbHelper;
import com.zennorel.aweclock.widgets.CompClock;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * RealMediaStore applies to every test in this class; the camera test adds FileMediaStore on top.
 */
@Config(shadows = EditorTest.RealMediaStore.class)
public class EditorTest extends AppTestBase {

    /** Leaves MediaStore.Images.Media to the platform's code: it decodes the file, as on a phone. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealMediaStore {
    }

    /**
     * Created once and reused, so repeated open calls start editors from one MainActivity, which a
     * test can also resume after a save.
     */
    private MainActivity main;

    /** The editor as the main screen's add button opens it. */
    private NewAndEditClock open() {
        if (main == null) main = startMain();
        click(main, R.id.btn_main_clock_add);
        return startNext(main, NewAndEditClock.class);
    }

    /** Clicks the panel choice whose tag is the value. */
    private static void pick(Activity a, String value) {
        // Choices are looked up by tag inside the open panel's container rl_cont, for example "3"
        // for a hand style or a colour string for a colour.
        a.findViewById(R.id.rl_cont).findViewWithTag(value).performClick();
        idle();
    }

    private static void seek(Activity a, int id, int progress) {
        ((SeekBar) a.findViewById(id)).setProgress(progress);
        idle();
    }

    private static int centre(Activity a) {
        // (250, 250) is the centre of a 500 px preview, and a background picture fills it.
        return ((CompClock) a.findViewById(R.id.customclock)).getBitmap().getPixel(250, 250);
    }

    private Bitmap savedDial(int id) {
        return BitmapFactory.decodeFile(dialFile(id).getPath());
    }


    /** The tclock rows as "dial style size;" each. */
    private String rows() {
        SQLiteDatabase db = new DbHelper(app).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT dial, hand_style, hand_size FROM tclock", null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(c.getInt(0)).append(' ').append(c.getString(1)).append(' ').append(c.getInt(2)).append(';');
        c.close();
        db.close();
        return s.toString();
    }

    /** How many pixels have the colour, and the largest distance of one from the centre. */
    private static int[] count(Bitmap b, int color) {
        int n = 0, far = 0;
        // Scans a fixed 500 x 500 area, and getPixel throws for a smaller bitmap.
        for (int x = 0; x < 500; x++)
            for (int y = 0; y < 500; y++)
                if (b.getPixel(x, y) == color) {
                    n++;
                    // far keeps the largest distance, truncated to int, of any pixel of the
                    // colour, so every such pixel lies within far + 1 of the centre.
                    far = Math.max(far, (int) Math.hypot(x - 250, y - 250));
                }
        return new int[]{n, far};
    }

    @Test
    public void handsPanelChoicesAreSavedAndTheMainScreenShowsTheNewClock() {
        NewAndEditClock ed = open();
        click(ed, R.id.n_ibtn_handhour);
        pick(ed, "3");
        // Progress 1 is saved as hand size 2 in the row below, so the size is stored as progress +
        // 1.
        seek(ed, R.id.frag_hand_sb_size, 1);
        click(ed, R.id.n_ibtn_clock_save);

        // The first clock gets dial id 1, and its picture goes to clockbg-1.png.
        assertEquals("1 3 2;", rows());
        assertTrue(ed.isFinishing());
        assertTrue(dialFile(1).exists());

        // The main screen is resumed by hand so it reloads the list and hides the no-clock text.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.main_clock_info).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_clock).getVisibility());
    }

    @Test
    public void numbersPanelDrawsTheChosenNumbersOnTheSavedDial() {
        NewAndEditClock ed = open();
        click(ed, R.id.n_ibtn_numbers);
        pick(ed, "#1E88E5");
        pick(ed, "0");
        seek(ed, R.id.frag_number_sb_size, 70);
        seek(ed, R.id.frag_number_sb_space, 100);
        int blue = Color.parseColor("#1E88E5");
        // With number type "0" the preview has no blue pixels although blue is chosen, so that
        // type draws no numbers.
        assertEquals(0, count(((CompClock) ed.findViewById(R.id.customclock)).getBitmap(), blue)[0]);

        // Switching to type "1" draws the numbers with the colour, size and spacing picked
        // earlier.
        pick(ed, "1");
        click(ed, R.id.n_ibtn_clock_save);
        int[] numbers = count(savedDial(1), blue);
        // Size 80 text (40 would give a quarter of the pixels), centred 100 px in from the rim.
        assertTrue(numbers[0] > 5000);
        // Every blue pixel lies within about 210 px of the centre, inside the 250 px dial radius.
        assertTrue(numbers[1] < 210);
    }

    @Test
    public void borderPanelDrawsTheChosenRingOnTheSavedDial() {
        NewAndEditClock ed = open();
        click(ed, R.id.n_ibtn_stroke);
        pick(ed, "#E53935");
        pick(ed, "1");
        seek(ed, R.id.frag_stroke_sb_size, 30);
        click(ed, R.id.n_ibtn_clock_save);
        Bitmap b = savedDial(1);
        int red = Color.parseColor("#E53935");
        // A dashed ring 30 px wide: about 60 % of the circle 22 px in from the rim, none at 35.
        int dashes = ring(b, 228, red);
        // Between 150 and 300 of the 360 sampled points on the 228 px circle are red.
        assertTrue(dashes > 150 && dashes < 300);
        assertEquals(0, ring(b, 215, red));
    }

    /** Of 360 points on the circle of radius r around the dial's centre, those of the colour. */
    private static int ring(Bitmap b, int r, int color) {
        int n = 0;
        for (int a = 0; a < 360; a++) {
            double t = Math.toRadians(a);
            // Points are rounded to the nearest pixel. At r 228 and angle 0 the point is (478,
            // 250).
            if (b.getPixel((int) Math.round(250 + r * Math.cos(t)), (int) Math.round(250 + r * Math.sin(t))) == color) n++;
        }
        return n;
    }

    @Test
    public void galleryCropBecomesTheBackground() throws Exception {
        NewAndEditClock ed = open();
        click(ed, R.id.n_ibtn_bg);
        click(ed, R.id.frag_kat_ibtn_gallery);
        // The gallery pick is started for a result and carries an EXTRA_OUTPUT Uri for the crop.
        // The test writes a 50 px green PNG there, as a gallery app would.
        IntentForResult pick = shadowOf(ed).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File crop = new File(((Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writeImage(crop, Color.GREEN, 50);
        // The result Intent is empty, so the editor must read the picture from the output file and
        // not from extras.
        shadowOf(ed).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(Color.GREEN, centre(ed));
        // The editor deletes the crop file after loading it and closes the panel.
        assertFalse(crop.exists());
        assertEquals(View.GONE, ed.findViewById(R.id.rl_cont).getVisibility());
    }

    /** A media store whose scan gives a file its file:// Uri, where a phone's gives a content:// one. */
    @Implements(MediaStore.class)
    public static class FileMediaStore extends ShadowMediaStore {
        @Implementation
        protected static Uri scanFile(ContentResolver resolver, File file) {
            return Uri.fromFile(file);
        }
    }

    @Test
    @Config(shadows = FileMediaStore.class)
    public void cameraPhotoIsCroppedIntoTheBackground() {
        NewAndEditClock ed = open();
        click(ed, R.id.n_ibtn_bg);
        click(ed, R.id.frag_kat_ibtn_camera);
        IntentForResult camera = shadowOf(ed).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera's result carries no data, so the editor must go on with the Uri it chose
        // itself.
        shadowOf(ed).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        IntentForResult crop = shadowOf(ed).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(photo, crop.intent.getData());
        Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.YELLOW);
        // Unlike the gallery path, the crop result brings the picture as a Bitmap in the "data"
        // extra.
        shadowOf(ed).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        idle();
        assertEquals(Color.YELLOW, centre(ed));
        assertEquals(View.GONE, ed.findViewById(R.id.rl_cont).getVisibility());
    }

    private static Map<String, Object> entry(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        // Reads pairs of key and value. An odd count throws ArrayIndexOutOfBoundsException, and a
        // key that isn't a String throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    @Test
    public void libraryListsSearchesAndSetsACategoryImage() throws Exception {
        DatabaseReference bg = FirebaseDatabase.getInstance().getReference().child("backgrounds");
        // Each row is key, name_tr, name_en, key4 and thumbnail file. c3 is disabled, and
        // "none.png" is never written, so Nature's thumbnail can't load.
        String[][] cats = {{"c1", "Doğa", "Nature", "NATU", "none"}, {"c2", "Şehir", "City", "CITY", "thumb"}, {"c3", "Gizli", "Hidden city", "HIDE", "thumb"}};
        for (String[] c : cats)
            bg.child("categories").child(c[0]).setValue(entry("enable_category", !c[0].equals("c3"), "name_tr", c[1],
                    "name_en", c[2], "thumbnail_url", "gs://bucket/" + c[4] + ".png", "key4", c[3]));
        // Images join categories by category_key4 matching a category's key4: i1 is Nature's with
        // count 7, and i2 is City's with count 3.
        bg.child("images").child("i1").setValue(entry("category_key4", "NATU", "background_url", "gs://bucket/green.png",
                "thumbnail_url", "gs://bucket/thumb.png", "key4", "IMG1", "download_count", 7));
        bg.child("images").child("i2").setValue(entry("category_key4", "CITY", "background_url", "gs://bucket/blue.png",
                "thumbnail_url", "gs://bucket/thumb.png", "key4", "IMG2", "download_count", 3));
        File root = new File(storageDir.getRoot(), "bucket");
        writeImage(new File(root, "thumb.png"), Color.RED, 50);
        writeImage(new File(root, "green.png"), Color.GREEN, 50);

        NewAndEditClock ed = open();
        click(ed, R.id.n_ibtn_bg);
        ed.findViewById(R.id.frag_kat_ibtn_library).performClick();
        EditText search = ed.findViewById(R.id.frag_kat_et_search);
        search.setText("n");
        idle();
        RecyclerView categories = ed.findViewById(R.id.frag_kat_rv_category);
        // "n" lists two rows. The "cIT" query below lists only City, although c3's English name
        // also holds "city", so disabled categories are left out and case is ignored.
        assertEquals(2, categories.getAdapter().getItemCount());
        // City's row, its thumbnail shown, now shows Nature, whose thumbnail fails.
        search.setText("nat");
        idle();
        // The reused row must clear its image when the new thumbnail fails, or City's red
        // thumbnail would stay on Nature's row.
        assertNull(((ImageView) categories.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_kat2_iv_image)).getDrawable());
        search.setText("cIT");
        idle();
        assertEquals(1, categories.getAdapter().getItemCount());
        View city = categories.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("City", ((TextView) city.findViewById(R.id.item_kat2_tv_title)).getText().toString());
        // Clicking City lists the images whose category_key4 is "CITY", which is only i2.
        city.performClick();
        idle();

        RecyclerView images = ed.findViewById(R.id.frag_kat_rv_kat3);
        assertEquals(1, images.getAdapter().getItemCount());
        View image = images.findViewHolderForAdapterPosition(0).itemView;
        image.performClick();
        idle();
        // The missing blue.png makes the download fail: a try_again toast shows and the progress
        // dialog is closed.
        assertEquals(app.getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        writeImage(new File(root, "blue.png"), Color.BLUE, 50);
        image.performClick();
        idle();
        assertEquals(Color.BLUE, centre(ed));
        // i2's count rose from 3 to 5 over the two clicks, and i1's stayed at 7.
        assertEquals(5L, read("backgrounds/images/i2/download_count").getValue());
        assertEquals(7L, read("backgrounds/images/i1/download_count").getValue());
    }

    @Test
    public void backPressClosesAPanelThenAsksToSaveOrDiscard() {
        // With image_id 4 stored, the next clock uses id 5 for its row and dial file, and 5 is
        // written back after the save.
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putInt("image_id", 4).commit();
        NewAndEditClock ed = open();
        click(ed, R.id.n_ibtn_handhour);
        // The first back press only closes the open panel.
        ed.onBackPressed();
        idle();
        assertEquals(View.GONE, ed.findViewById(R.id.rl_cont).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(ed.isFinishing());

        ed.onBackPressed();
        // The negative button discards: the editor finishes with no row and no dial file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(ed.isFinishing());
        assertEquals("", rows());
        assertFalse(dialFile(5).exists());

        NewAndEditClock again = open();
        again.onBackPressed();
        // The positive button saves the untouched clock: defaults style "1" and size 1, and a
        // white dial centre.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(again.isFinishing());
        assertEquals("5 1 1;", rows());
        assertEquals(Color.WHITE, savedDial(5).getPixel(250, 250));
        assertEquals(5, app.getSharedPreferences("data", Context.MODE_PRIVATE).getInt("image_id", 0));
    }
}
