/*
 * Robolectric tests for the app's sharing features: uploading the shown clock to the gallery,
 * sharing it under a four-character code, fetching a clock by such a code, failed transfers,
 * browsing and downloading from the gallery, and the feedback screen. Each test sets up state with
 * the base-class helpers and drives the screens with clicks and dialog items. It then checks the
 * files under the storage folder's root, the database tree through read(), the saved clock row and
 * the latest toast. Database listeners are posted to the main looper, so idle() must run after
 * each action and before anything is asserted.
 */
package com.zennorel.aweclock;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.zennorel.aweclock.activities.Gallery;
import com.zennorel.aweclock.activities.MainActivity;
import com.zennorel.aweclock.activities.Settings;
import com.zennorel.aweclock.adapters.RecyclerViewAdapter;
import com.zennorel.aweclock.database.DbHelper;
import com.zennorel.aweclock.models.ShareData;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SharingTest extends AppTestBase {

    /** Opens the main screen's share menu and picks an item. */
    private static void share(MainActivity main, int item) {
        // The share button opens a menu as an alert dialog; these tests use item 0 to upload to
        // the gallery, 1 to share with a code and 2 to enter a friend's code.
        click(main, R.id.main_ibtn_clkshare);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Runs posted work such as database listeners, so the chosen action has finished before
        // the caller asserts.
        idle();
    }

    /** A one-colour PNG in the storage folder; gives its download URL. */
    private String putImage(String path, int color, int size) throws Exception {
        // Files go in the avesomeclock.appspot.com folder under the storage root, where the app's
        // uploads also land; database entries hold their file: URI as the url.
        File f = new File(storageDir.getRoot(), "avesomeclock.appspot.com/" + path);
        writeImage(f, color, size);
        return Uri.fromFile(f).toString();
    }

    private File only(String folder) {
        // listFiles gives null for a folder that does not exist, so the test then stops at
        // files.length; otherwise the folder must hold exactly one file.
        File[] files = new File(storageDir.getRoot(), "avesomeclock.appspot.com/" + folder).listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    private static DataSnapshot onlyChild(String path) {
        // A node with no children makes next() throw, and a second child fails the assertFalse, so
        // only exactly one child passes.
        Iterator<DataSnapshot> it = read(path).getChildren().iterator();
        DataSnapshot s = it.next();
        assertFalse(it.hasNext());
        return s;
    }

    /** The saved clock: its dial file's size and colour, and its row. */
    private void assertSaved(int id, int color, String handStyle, int handSize) {
        // The stored dial must be 500 pixels wide and of one colour; pixel (3, 3) lies inside any
        // image of that size.
        Bitmap dial = BitmapFactory.decodeFile(dialFile(id).getPath());
        assertEquals(500, dial.getWidth());
        assertEquals(color, dial.getPixel(3, 3));
        // The row is found by its dial column holding the id as text; moveToFirst is false when no
        // row matches, which fails the test.
        Cursor c = new DbHelper(app).getReadableDatabase().rawQuery("SELECT hand_style, hand_size FROM tclock WHERE dial = ?", new String[]{"" + id});
        assertTrue(c.moveToFirst());
        assertEquals(handStyle, c.getString(0));
        assertEquals(handSize, c.getInt(1));
        c.close();
    }

    @Test
    public void uploadsTheShownClockToTheGallery() throws Exception {
        // Clock 1 gets a red dial, hand style "2" and hand size 3, the same four values that
        // assertSaved checks.
        storeClock(1, Color.RED, "2", 3);
        MainActivity main = startMain();
        share(main, 0);

        File full = only("galleryclock/Full");
        assertTrue(full.getName().endsWith(".png"));
        File dial = dialFile(1);
        // The full-size upload is the stored dial file byte for byte, not a re-encoded copy.
        assertArrayEquals(Files.readAllBytes(dial.toPath()), Files.readAllBytes(full.toPath()));
        File thumb = only("galleryclock/Thumb");
        assertTrue(thumb.getName().endsWith("_thumb.jpeg"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decoding with Options fills in outMimeType, outWidth and outHeight, which show the
        // thumbnail to be a 200x200 JPEG.
        BitmapFactory.decodeFile(thumb.getPath(), o);
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(200, o.outWidth);
        assertEquals(200, o.outHeight);

        DataSnapshot entry = onlyChild("gallery");
        // Gallery uploads start disabled, and the gallery test shows that only enabled entries are
        // listed.
        assertEquals(false, entry.child("enable_clock").getValue());
        assertEquals(Uri.fromFile(full).toString(), entry.child("url").getValue());
        assertEquals(Uri.fromFile(thumb).toString(), entry.child("url_thumb").getValue());
        assertEquals("2", entry.child("hand_type").getValue());
        // The entry holds the hand size as the string "3", although the clock was stored with the
        // number 3.
        assertEquals("3", entry.child("hand_size").getValue());
        assertEquals(4, entry.child("key4").getValue().toString().length());
        assertEquals(0L, entry.child("download_count").getValue());
        assertEquals(app.getString(R.string.clock_uploaded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheShownClockWithItsCode() throws Exception {
        storeClock(1, Color.RED, "2", 3);
        MainActivity main = startMain();
        share(main, 1);

        DataSnapshot entry = onlyChild("shared");
        assertEquals(true, entry.child("enable_clock").getValue());
        File uploaded = new File(Uri.parse(entry.child("url").getValue().toString()).getPath());
        // Parsing the url back to a path lets File equality match it with the one file in
        // sharedclocks.
        assertEquals(only("sharedclocks"), uploaded);
        String key4 = entry.child("key4").getValue().toString();
        assertEquals(4, key4.length());

        // The share goes out through a chooser that wraps the send intent, and that intent's text
        // must carry the four-character code.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(key4));
    }

    /** Types the code into the latest code dialog and presses Ok; gives that dialog. */
    private static AlertDialog enterCode(String code) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(code);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return d;
    }

    @Test
    public void getsAClockFromAFriendsCode() throws Exception {
        String url = putImage("sharedclocks/x.png", Color.BLUE, 500);
        // A shared entry under key k1 with code AB12, hand type "2", hand size "3" and a download
        // count of 5, pointing at the blue 500-pixel image.
        FirebaseDatabase.getInstance().getReference().child("shared/k1")
                .setValue(new ShareData(true, url, "", "2", "3", "AB12", 5).toMap());
        MainActivity main = startMain();
        share(main, 2);

        // A three-character code is rejected before any lookup, and the app shows a new code
        // dialog, as assertNotSame checks.
        AlertDialog d = enterCode("AB1");
        assertEquals(app.getString(R.string.incorrect_code), ShadowToast.getTextOfLatestToast());
        assertNotSame(d, ShadowAlertDialog.getLatestAlertDialog());
        // A well-formed code with no matching entry gives code_not_found and another fresh dialog,
        // and no clock is shown yet.
        d = enterCode("ZZZZ");
        assertEquals(app.getString(R.string.code_not_found), ShadowToast.getTextOfLatestToast());
        assertNotSame(d, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, main.findViewById(R.id.main_clock).getVisibility());

        // The right code saves the image as dial 1 with the entry's hands, shows the clock at
        // index 0 and raises the download count from 5 to 6.
        enterCode("AB12");
        assertSaved(1, Color.BLUE, "2", 3);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_clock).getVisibility());
        assertEquals(0, main.getCurruntClock());
        assertEquals(6L, read("shared/k1/download_count").getValue());
    }

    @Test
    public void failedTransfersCloseTheProgressAndSaySo() throws Exception {
        storeClock(1, Color.RED, "2", 3);
        // Without the dial file, the upload and the share have nothing to send, and the shared
        // entry points at an image that is not in storage, so all three items fail.
        dialFile(1).delete();
        FirebaseDatabase.getInstance().getReference().child("shared/k1")
                .setValue(new ShareData(true, "gs://avesomeclock.appspot.com/sharedclocks/gone.png", "", "2", "3", "AB12", 0).toMap());
        MainActivity main = startMain();
        for (int item = 0; item < 3; item++) {
            share(main, item);
            // Item 2 only opens the code dialog; the transfer starts once the code is entered.
            if (item == 2) enterCode("AB12");
            assertEquals(app.getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
            // The latest dialog is the progress dialog, which must be closed again after the
            // failure.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // Clears the toast so the next item's check cannot pass on this one's message.
            ShadowToast.reset();
        }
    }

    /** Pushes a gallery entry with a 20x20 thumbnail and a 500x500 image of one colour. */
    private String pushGallery(boolean enabled, int color, String hand, String key4) throws Exception {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("gallery").push();
        // The full image goes under f/ and the 20x20 thumbnail under t/, both named by key4; hand
        // fills both the hand type and the hand size.
        ref.setValue(new ShareData(enabled, putImage("f/" + key4 + ".png", color, 500),
                putImage("t/" + key4 + ".png", color, 20), hand, hand, key4, 0).toMap());
        // Push keys sort in push order, so the entry pushed last has the greatest key.
        return ref.getKey();
    }

    private static int thumbColor(RecyclerView rv, int position) {
        RecyclerViewAdapter.ViewHolder h = (RecyclerViewAdapter.ViewHolder) rv.findViewHolderForAdapterPosition(position);
        return ((BitmapDrawable) h.iv_image.getDrawable()).getBitmap().getPixel(3, 3);
    }

    @Test
    public void galleryListsEnabledClocksNewestFirstAndDownloadsOne() throws Exception {
        pushGallery(true, Color.RED, "1", "AAAA");
        pushGallery(false, Color.BLACK, "2", "BBBB");
        String newest = pushGallery(true, Color.GREEN, "3", "CCCC");
        MainActivity main = startMain();
        click(main, R.id.main_btn_gallery);
        Gallery gallery = startNext(main, Gallery.class);
        idle();

        RecyclerView rv = gallery.findViewById(R.id.gallery_rv);
        assertEquals(3, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        assertEquals(2, rv.getAdapter().getItemCount());
        // The newest entry, pushed last, is listed first (green before red), and the black
        // disabled one is left out.
        assertEquals(Color.GREEN, thumbColor(rv, 0));
        assertEquals(Color.RED, thumbColor(rv, 1));

        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_iv_btn_download).performClick();
        idle();
        // The download saves the green image as dial 1 with "3" as both the hand style and the
        // hand size, raises that entry's count from 0 to 1 and closes the gallery.
        assertSaved(1, Color.GREEN, "3", 3);
        assertEquals(1L, read("gallery/" + newest + "/download_count").getValue());
        assertTrue(gallery.isFinishing());

        // A cell rebound before its earlier thumbnail arrives, to a clock whose thumbnail fails.
        new File(storageDir.getRoot(), "avesomeclock.appspot.com/t/AAAA.png").delete();
        RecyclerViewAdapter adapter = (RecyclerViewAdapter) rv.getAdapter();
        RecyclerViewAdapter.ViewHolder cell = (RecyclerViewAdapter.ViewHolder) rv.findViewHolderForAdapterPosition(0);
        // Binding position 0 and then position 1 to the same cell before idle() lets the first
        // thumbnail load finish after the rebind; position 1 is the red entry whose thumbnail was
        // just deleted.
        adapter.onBindViewHolder(cell, 0);
        adapter.onBindViewHolder(cell, 1);
        idle();
        // The late green thumbnail must not land in the cell that now holds position 1.
        assertNotEquals(Color.GREEN, thumbColor(rv, 0));
    }

    @Test
    public void sendsFeedbackWithTheMailAddress() throws Exception {
        MainActivity main = startMain();
        click(main, R.id.main_ibtn_settings);
        Settings settings = startNext(main, Settings.class);
        click(settings, R.id._settings_btn_send);
        // An empty message gives the empty_msj toast, writes nothing under feedback and leaves the
        // screen open until back is pressed.
        assertEquals(app.getString(R.string.empty_msj), ShadowToast.getTextOfLatestToast());
        assertNull(read("feedback").getValue());
        assertFalse(settings.isFinishing());
        click(settings, R.id.settings_ibtn_back);
        assertTrue(settings.isFinishing());

        // Adds a Google account to the shadow AccountManager; the entry's mailAddress must then be
        // that account's name.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
        click(main, R.id.main_ibtn_settings);
        settings = startNext(main, Settings.class);
        ((EditText) settings.findViewById(R.id.settings_et_text)).setText("Nice clocks");
        click(settings, R.id._settings_btn_send);
        DataSnapshot entry = onlyChild("feedback");
        assertEquals("Nice clocks", entry.child("text").getValue());
        assertEquals("me@example.com", entry.child("mailAddress").getValue());
        // The date is a two-digit day and month and a four-digit year, split by dots, then a space
        // and hours and minutes split by a colon.
        assertTrue(entry.child("date").getValue().toString().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        assertEquals(app.getString(R.string.thx_for_comment), ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void picksAnImageOnTheFeedbackScreen() throws Exception {
        MainActivity main = startMain();
        click(main, R.id.main_ibtn_settings);
        Settings settings = startNext(main, Settings.class);
        click(settings, R.id.settings_ibtn_select_image);

        // The image button starts a pick activity for a result and passes an output URI in
        // MediaStore.EXTRA_OUTPUT.
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri out = pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test plays the picker: it writes a 50-pixel grey image at that URI's path, then
        // returns RESULT_OK with an empty intent.
        writeImage(new File(out.getPath()), Color.GRAY, 50);
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(app.getString(R.string.photo_add), ShadowToast.getTextOfLatestToast());
    }
}
