/*
 * Shows the user's saved clocks one at a time from a local SQLite table and lets the user page
 * through them, add or delete clocks, and mark one as the selected clock. The list `clocks` is
 * rebuilt from the database on each resume. `current_clock` indexes the shown entry, and the
 * "dataselect" preferences keep the selected index with that clock's image id, hand style and
 * size. `selectClock` draws a clock in the preview and, when it is the saved one, calls
 * `selectClocksaveSP`, which commits the selection and renders the home-screen widget through
 * `updateWidget`. The share menu uploads the clock's background to Firebase Storage and then
 * writes a Realtime Database record under "gallery" or "shared", with a four-character code that
 * `getAweClock` later looks up. One-time tutorial overlays are chosen by the clock count in
 * `onResume`.
 */
package com.zennorel.aweclock.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zennorel.aweclock.R;
import com.zennorel.aweclock.database.DbHelper;
import com.zennorel.aweclock.database.SaveSharedClock;
import com.zennorel.aweclock.firebase.MyFirebaseAnalytics;
import com.zennorel.aweclock.models.FieldsClock;
import com.zennorel.aweclock.models.ShareData;
import com.zennorel.aweclock.utils.CodeResource;
import com.zennorel.aweclock.widgets.AnalogClockEdit;
import com.zennorel.aweclock.widgets.WidgetClock;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Main screen; `onCreate` wires the views, listeners, Firebase and preferences once, and
 * `onResume` reloads the clock list each time the screen returns.
 */
public class MainActivity extends Activity {

    private ImageButton ibtn_clock_add, ibtn_clock_delete, ibtn_clk_next, ibtn_clk_prev
            , ibtn_settings, ibtn_share;
    /**
     * Checked means the clock in the preview is the one stored under "current" in the preferences.
     */
    public CheckBox c_select;

    /**
     * Preview view that `selectClock` fills with the shown clock's background, hand size and hand
     * style.
     */
    private AnalogClockEdit clock;

    /**
     * Rebuilt from scratch by `getClocksFromDB`, ordered by dial descending. `current_clock` and
     * the saved "current" preference are positions in this order, so they stay valid only while
     * the table is unchanged.
     */
    private List<FieldsClock> clocks;
    /**
     * Both database fields are opened and closed again inside each method that uses them, so no
     * connection stays open between calls.
     */
    private DbHelper db_help = null;
    private SQLiteDatabase database = null;
    private AlertDialog.Builder dialog_delete_clock;
    private FirebaseAuth mAuth;
    private MyFirebaseAnalytics analytics;

    /**
     * Replaced by each showShowCase method. `onCreate` always assigns it through
     * `showShowCaseAdd`, so the click listeners can test `isShowing` before anything else.
     */
    private ShowcaseView showcaseView;

    /**
     * The box toggles before this runs. A tap that checks it saves the shown clock as the
     * selection, and a tap that clears it is undone, so the selection only moves to another clock
     * and cannot be cleared from here.
     */
    private View.OnClickListener clk_select = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (c_select.isChecked())
                selectClocksaveSP(current_clock);
            else
                c_select.setChecked(true);
        }
    };

    // save select clocks(id, image id, hand style)
    private SharedPreferences sp;
    /**
     * One editor is kept for the activity, and each write path ends in a synchronous `commit`.
     */
    private SharedPreferences.Editor editor;


    // index of the clock saved as selected
    private int select_clock = 0;


    /**
     * Opens the clock editor with the extra "state" set to 0. A clock created there shows up
     * because `onResume` reloads the list on return.
     */
    private View.OnClickListener clockAdd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (showcaseView.isShowing()) showcaseView.hide();
            analytics.addClock();

            Intent IClock = new Intent(MainActivity.this, NewAndEditClock.class);
            IClock.putExtra("state", 0);
            startActivity(IClock);
        }
    };

    /**
     * Closes any tutorial overlay first; the guards and confirmation dialog are in `deleteClock`.
     */
    private View.OnClickListener clockDelete = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (showcaseView.isShowing()) showcaseView.hide();

            deleteClock();
        }
    };

    /**
     * -1 while no clock is shown. Only `selectClock` and the delete handler assign it.
     */
    private int current_clock = -1;
    private boolean oto_check = false;

    /**
     * Stops at the end of the list. With 3 clocks and the third shown (index 2), 2 + 1 < 3 fails
     * and the tap does nothing.
     */
    private View.OnClickListener clk_next = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (current_clock + 1 < clocks.size())
                selectClock(current_clock + 1);
        }
    };

    /**
     * Stops at the first clock; from index 0 the check 0 - 1 >= 0 fails.
     */
    private View.OnClickListener clk_prev = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (current_clock - 1 >= 0)
                selectClock(current_clock - 1);
        }
    };

    /**
     * Closes any tutorial overlay before opening settings.
     */
    private View.OnClickListener clk_settings = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (showcaseView.isShowing()) showcaseView.hide();

            startActivity(new Intent(MainActivity.this, Settings.class));
        }
    };

    /**
     * The position of each label in the item array picks the case below: 0 uploads to the gallery,
     * 1 shares with a code, 2 fetches a clock by code. The array and the switch must keep the same
     * order.
     */
    private View.OnClickListener clk_share = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (showcaseView.isShowing()) showcaseView.hide();

            AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
            builder1.setItems(new String[]{getString(R.string.upload_gallery),
                            getString(R.string.share_with_friends), getString(R.string.get_aweclock_from_friends)},
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case 0:
                                    uploadGallery();
                                    break;

                                case 1:
                                    shareAweClock();
                                    break;

                                case 2:
                                    getAweClock();
                                    break;
                            }
                        }
                    });
            builder1.show();
        }
    };

    /**
     * These fields carry state from `uploadGallery` into its asynchronous callbacks and
     * `uploadThumbImage`. They are overwritten each time a gallery upload starts.
     */
    FirebaseStorage storage;
    Uri file;
    ProgressDialog progressDialog;

    String new_file_name = "";
    int hand_size;
    String hand_type;

    /**
     * Finds and wires the views, creates analytics and starts anonymous sign-in. Everything that
     * `onResume` and `selectClock` read must be set here, because `onResume` runs after
     * `onCreate`.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        ibtn_clock_add = (ImageButton) findViewById(R.id.btn_main_clock_add);
        ibtn_clock_delete = (ImageButton) findViewById(R.id.btn_main_clock_delete);

        ibtn_clk_prev = (ImageButton) findViewById(R.id.main_ibtn_clkprev);
        ibtn_clk_next = (ImageButton) findViewById(R.id.main_ibtn_clknext);

        ibtn_settings = (ImageButton) findViewById(R.id.main_ibtn_settings);
        ibtn_share = (ImageButton) findViewById(R.id.main_ibtn_clkshare);

        c_select = (CheckBox) findViewById(R.id.main_c_select);

        clock = (AnalogClockEdit) findViewById(R.id.main_clock);

        ibtn_clock_add.setOnClickListener(clockAdd);
        ibtn_clock_delete.setOnClickListener(clockDelete);

        ibtn_clk_prev.setOnClickListener(clk_prev);
        ibtn_clk_next.setOnClickListener(clk_next);

        c_select.setOnClickListener(clk_select);

        ibtn_settings.setOnClickListener(clk_settings);
        ibtn_share.setOnClickListener(clk_share);

        // Must exist before the first `getClocksFromDB`, which reports the clock count through it.
        analytics = new MyFirebaseAnalytics(this);

        // Signs in before any share action can reach Firebase Storage or Database.
        getAuth();

        // widget sp
        sp = getSharedPreferences("dataselect", Context.MODE_PRIVATE);
        // `sp` and `editor` must be ready before `onResume`, which reads "current" right away.
        editor = sp.edit();

        // Also gives `showcaseView` its first value, which every click listener relies on.
        showShowCaseAdd();

    }

    /**
     * Reloads so that clocks added or edited in other screens appear, then shows the saved clock
     * if it is still in range. For example, with a saved index of 5 and only 3 clocks, clock 0 is
     * shown instead.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Stored position of the selected clock; defaults to 0 when nothing was saved.
        select_clock = sp.getInt("current", 0);

        getClocksFromDB();

        // On an empty list `selectClock` returns at once, so the preview stays hidden and the
        // selection is left alone.
        if (clocks.size() > 0) {
            if (select_clock < clocks.size())
                selectClock(select_clock);
            else selectClock(0);
        } else selectClock(0);

        // -1 marks that no clock can be selected.
        if (clocks.size() == 0) select_clock = -1;


        // Each tutorial is tied to an exact count: 1 clock gives the widget hint, 2 the share
        // button, 4 the settings button and 6 the gallery button. Counts in between show nothing
        // new.
        if (clocks.size() == 1) showShowCaseAddWidget();
        else if (clocks.size() == 2) showShowCaseShare();
        else if (clocks.size() == 4) showShowCaseFeedback();
        else if (clocks.size() == 6) showShowCaseGallery();

    }

    /**
     * Reloads and shows the first clock, ignoring the saved index that `onResume` uses. The
     * selection is re-saved only when the saved index is already 0.
     */
    public void getClocks() {
        getClocksFromDB();
        selectClock(0);

        if (clocks.size() == 0) select_clock = -1;
    }

    /**
     * Delete Clock
     */

    private void deleteClock() {
        // Nothing can be deleted from an empty list or when no clock is shown, and the dialog is
        // not built in either case.
        if (clocks.size() == 0) return;
        // if no clock is selected
        if (current_clock == -1) return;

        // Select Delete Clock
        dialog_delete_clock = new AlertDialog.Builder(this);
        dialog_delete_clock.setMessage(getString(R.string.dialog_delete_clock));
        // When the user agreed to delete
        dialog_delete_clock.setPositiveButton(getString(R.string.dialog_delete), new DialogInterface.OnClickListener() {

            // Execute the delete query
            public void onClick(DialogInterface dialog, int which) {

                // current_clock indexes the old list, so the row must be deleted before the list
                // is reloaded. The selection is then reset to match the new list, and a saved
                // index past the deleted clock moves down with its clock.
                int saved = sp.getInt("current", 0);
                // For example, with a saved index of 3 and clock 1 deleted, 2 is stored, which is
                // where that clock sits after the reload.
                if (current_clock < saved) editor.putInt("current", saved - 1).commit();
                // Deletes the clock at `current_clock`, read from the list before it is reloaded.
                deleteClockFromDB();
                analytics.deleteClock();
                getClocksFromDB();

                // After a delete the preview always goes back to the first clock. With nothing
                // left, -1 clears the stored selection and draws a blank widget.
                if (clocks.size() > 0) {
                    current_clock = 0;
                    selectClock(current_clock);
                } else {
                    current_clock = -1;
                    selectClocksaveSP(current_clock);
                }

            }
        });
        // A null listener lets the button just close the dialog.
        dialog_delete_clock.setNegativeButton(getString(R.string.dialog_go_back), null);
        dialog_delete_clock.show();
    }

    // Execute the delete query
    private void deleteClockFromDB() {

        // Opens its own helper and closes it again, and looks up the row by the shown clock's
        // image id.
        db_help = new DbHelper(getApplicationContext());
        database = db_help.getWritableDatabase();

        // the image id of the clock to delete
        String delete_pos = String.valueOf(clocks.get(current_clock).getImageId());

        // Rows are matched by dial, which holds the image id, not by list position, so any other
        // row with the same dial is removed too.
        database.delete("tclock", "dial =? ", new String[]{delete_pos});

        // closed database
        if (database != null) database.close();
        if (db_help != null) db_help.close();
    }

    /**
     * END DELETE
     */

    /**
     * Get All Clock(from db)
     */
    private void getClocksFromDB() {
        // Builds a new list in cursor order, one `FieldsClock` per row, then closes the cursor and
        // database and switches between the preview and the info view.
        db_help = new DbHelper(getApplicationContext());
        database = db_help.getWritableDatabase();

        clocks = new ArrayList<>();

        Cursor m_cursor = database.query("tclock", DbHelper.TABLE_clock_F, null, null, null, null, "dial DESC ");
        // With an empty table `getCount` is 0, so the loop does not run, even though `moveToFirst`
        // fails.
        m_cursor.moveToFirst();

        // Retrieve table records by columns
        for (int i = 0; i < m_cursor.getCount(); i++) {
            // Looks up each column index by name on every row.
            int imageId = m_cursor.getInt(m_cursor.getColumnIndex("dial"));
            String handStyle = m_cursor.getString(m_cursor.getColumnIndex("hand_style"));
            int handSize = m_cursor.getInt(m_cursor.getColumnIndex("hand_size"));

            // Write in a temporary element
            FieldsClock fclock = new FieldsClock(imageId, handStyle, handSize);

            // add to list
            clocks.add(fclock);

            m_cursor.moveToNext();
        }

        m_cursor.close();
        // Reports the current number of clocks as a string.
        analytics.setUserClockCount(String.valueOf(clocks.size()));
        // closed database
        if (database != null) database.close();
        if (db_help != null) db_help.close();

        // With clocks the preview shows and the info view hides; with none it is the other way
        // round.
        if (clocks.size() > 0) {
            clock.setVisibility(View.VISIBLE);
            findViewById(R.id.main_clock_info).setVisibility(View.GONE);
        } else {
            clock.setVisibility(View.GONE);
            findViewById(R.id.main_clock_info).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Position of the shown clock, or -1 when none is shown.
     */
    public int getCurruntClock() {
        return current_clock;
    }

    /**
     * Set current clock
     *
     * @param position position array
     */
    public void selectClock(int position) {

        // Re-reads the stored selection so the comparison below uses what was last committed, not
        // an older field value.
        select_clock = sp.getInt("current", 0);

        // if index not in array
        if (position >= clocks.size() || clocks.size() == 0) {
            // An out-of-range position leaves the preview and `current_clock` unchanged.
            return;
        }


        // Get properties at position
        int imageId = clocks.get(position).getImageId();
        String handStyle = clocks.get(position).getHandStyle();
        int handSize = clocks.get(position).getHandSize();

        // Install properties
        clock.setBackgroundBitmap(getBGFile(imageId));
        clock.setHandSize(handSize);
        clock.setHandStyle(handStyle);

        oto_check = true;

        // save index clock
        current_clock = position;
        // Checks the box only for the saved clock and re-saves it, which also redraws the widget.
        // Browsing to other clocks unchecks the box but does not change the stored selection.
        if (select_clock == position) {
            c_select.setChecked(true);
            selectClocksaveSP(current_clock);
            select_clock = current_clock;
        } else c_select.setChecked(false);

    }

    /**
     * get background file
     */
    private Bitmap getBGFile(int imageId) {
        // Reads "clockbg-<id>.png" from the app-private "clocks" directory, so image id 7 loads
        // clockbg-7.png. Returns null on an IOException, such as a missing file, or when the data
        // cannot be decoded.
        Bitmap bitmap = null;
        try {
            String file_name = "clockbg-" + imageId + ".png";
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File directory = cw.getDir("clocks", Context.MODE_PRIVATE);
            File f = new File(directory, file_name);
            FileInputStream in = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Builds a file Uri for the same path as `getBGFile` without checking that the file exists;
     * the share uploads use it as their source.
     */
    private Uri getUriBGFile(int imageId) {
        String file_name = "clockbg-" + imageId + ".png";
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("clocks", Context.MODE_PRIVATE);
        File f = new File(directory, file_name);
        return Uri.fromFile(f);
    }


    /**
     * When the list has clocks, `select` must be a valid index into it. The four keys are written
     * or removed together in one commit, and the widget is then redrawn with the same index.
     */
    public void selectClocksaveSP(int select) {
        // Get properties at position
        if (clocks.size() > 0) {
            editor.putInt("current", select);
            editor.putInt("image_id", clocks.get(select).getImageId());
            editor.putString("hand_style", clocks.get(select).getHandStyle());
            editor.putInt("hand_size", clocks.get(select).getHandSize());
        } else {
            // With no clocks every key is removed, so a later read of "current" falls back to its
            // default.
            editor.remove("current");
            editor.remove("image_id");
            editor.remove("hand_style");
            editor.remove("hand_size");
        }

        editor.commit();

        // Runs after the commit; with an empty list the caller passes -1, which draws the default
        // clock.
        updateWidget(select);
    }

    // Update Widget
    private void updateWidget(int select) {
        // Draws the clock off screen into a bitmap and sends it to the widget. With -1 it uses
        // style "1", size 1, no background and a 500 by 500 canvas.
        String hand_style;
        int hand_size;
        Bitmap bg_image;
        if (select != -1) {
            int imageId = clocks.get(select).getImageId();
            hand_style = clocks.get(select).getHandStyle();
            hand_size = clocks.get(select).getHandSize();
            bg_image = getBGFile(imageId);
        } else {
            hand_style = "1";
            hand_size = 1;
            bg_image = null;
        }

        // The off-screen view takes the background's size, so the widget image matches the
        // picture; `setTime` sets the hands before drawing.
        AnalogClockEdit ace = new AnalogClockEdit(this);
        if (bg_image != null)
            ace.setWidthHeightC(bg_image.getWidth(), bg_image.getHeight());
        else ace.setWidthHeightC(500, 500);

        ace.setHandStyle(hand_style);
        ace.setHandSize(hand_size);
        ace.setBackgroundBitmap(bg_image);
        ace.setTime();

        Bitmap bitmap;
        // The bitmap has the same size as the view above, so the whole clock fits on the canvas.
        if (bg_image != null)
            bitmap = Bitmap.createBitmap(bg_image.getWidth(), bg_image.getHeight(), Bitmap.Config.ARGB_8888);
        else
            bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        ace.draw(c);


        // RemoteViews carries the finished bitmap and the click action to the widget host.
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_clock);

        views.setImageViewBitmap(R.id.widget_clock_iv_1, bitmap);

        // A tap on the widget image opens this activity.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
        views.setOnClickPendingIntent(R.id.widget_clock_iv_1, pendingIntent);
        ComponentName thiswidget = new ComponentName(this, WidgetClock.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // Updating by ComponentName applies the views to every placed instance of the
        // `WidgetClock` provider.
        manager.updateAppWidget(thiswidget, views);
    }

    /**
     * Runs in two stages. First the full background PNG is uploaded under "galleryclock/Full/". On
     * success `uploadThumbImage` renders and uploads a thumbnail and writes the gallery record.
     * The shown clock's style, size and file go into fields so the second stage can read them.
     */
    private void uploadGallery() {
        if (!CodeResource.checkInternet(this)) {
            Toast.makeText(this, getString(R.string.no_net), Toast.LENGTH_SHORT).show();
        } else if (clocks.size() == 0)
            Toast.makeText(this, getString(R.string.clocknotfound), Toast.LENGTH_SHORT).show();
        else {
            storage = FirebaseStorage.getInstance();
            StorageReference storageRef = storage.getReferenceFromUrl("gs://avesomeclock.appspot.com");

            int imageId = clocks.get(current_clock).getImageId();
            hand_type = clocks.get(current_clock).getHandStyle();
            hand_size = clocks.get(current_clock).getHandSize();
            file = getUriBGFile(imageId);

            // A random name keeps each upload from overwriting an earlier file.
            new_file_name = CodeResource.getRandomName() + ".png";
            final StorageReference imageRef = storageRef.child("galleryclock/Full/" + new_file_name);
            UploadTask uploadTask = imageRef.putFile(file);

            // The horizontal bar is filled by the progress listener and closed on failure or after
            // the record is written.
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();

            // Listen for state changes, errors, and completion of the upload.

            uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    // Percent of bytes sent: 512 of 2048 bytes gives 25.
                    int progress = (int) (100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
                    progressDialog.setProgress(progress);
                }
            });

            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // Closes the bar and asks the user to try again; no thumbnail or record is
                    // made.
                    uploadFailed(progressDialog);
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    // Passes the full image's download URL on, to be stored with the thumbnail's
                    // URL.
                    uploadThumbImage(taskSnapshot.getDownloadUrl().toString());
                }
            });

        }
    }

    /**
     * Renders a 200 by 200 preview with the stored hands, flattens it onto white and compresses it
     * to JPEG at quality 75. The JPEG goes under "galleryclock/Thumb/", and on success a "gallery"
     * record is written with both URLs and a short code.
     */
    private void uploadThumbImage(final String url_) {
        // Decodes the same file the first stage uploaded, using the Uri kept in `file`.
        Bitmap b_thumb = BitmapFactory.decodeFile(file.getPath());

        AnalogClockEdit ace = new AnalogClockEdit(MainActivity.this);
        ace.setWidthHeightC(200, 200);
        ace.setHandStyle(hand_type);
        ace.setHandSize(hand_size);
        ace.setBackgroundBitmap(b_thumb);
        ace.setTime();

        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        ace.draw(new Canvas(bitmap));

        // The thumbnail is redrawn over a white fill because JPEG has no alpha channel, so
        // see-through pixels come out white.
        b_thumb = CodeResource.getResizedBitmap(bitmap, 200, 200);
        Bitmap newBitmap = Bitmap.createBitmap(b_thumb.getWidth(), b_thumb.getHeight(), b_thumb.getConfig());

        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(b_thumb, 0f, 0f, null);

        b_thumb = newBitmap;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        b_thumb.compress(Bitmap.CompressFormat.JPEG, 75, stream);

        byte[] byteArray = stream.toByteArray();

        // The bitmaps are released only after their bytes have been copied into `byteArray`.
        newBitmap.recycle();
        b_thumb.recycle();

        StorageReference storageRef = storage.getReferenceFromUrl("gs://avesomeclock.appspot.com");

        String new_file_name_thumb = CodeResource.getRandomName() + "_thumb.jpeg";
        final StorageReference imageRef = storageRef.child("galleryclock/Thumb/" + new_file_name_thumb);
        UploadTask uploadTask = imageRef.putBytes(byteArray);
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                uploadFailed(progressDialog);
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
                // `push` makes a new unique key, and its last four characters, upper-cased, become
                // the short code; a key ending in "ab3z" gives "AB3Z".
                String key = mDatabase.child("gallery").push().getKey();
                String key4 = key.substring(key.length() - 4, key.length()).toUpperCase();
                Uri downloadUrl = taskSnapshot.getDownloadUrl();

                String url = downloadUrl.toString();

                // The first argument is false here and true in `shareAweClock`. Gallery records
                // hold both the full image URL and the thumbnail URL.
                ShareData shareData = new ShareData(false, url_, url, hand_type, String.valueOf(hand_size), key4, 0);

                Map<String, Object> postValues = shareData.toMap();
                // The write is not awaited; the dialog closes and the success toast shows right
                // after it is issued.
                mDatabase.child("gallery").child(key).setValue(postValues);

                progressDialog.hide();
                Toast.makeText(MainActivity.this, getString(R.string.clock_uploaded), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Closes the progress dialog of an upload that failed and tells the user.
     */
    private void uploadFailed(ProgressDialog dialog) {
        // Shared by every upload failure handler, in both the gallery and the share flows.
        dialog.dismiss();
        Toast.makeText(this, getString(R.string.try_again), Toast.LENGTH_SHORT).show();
    }

    /**
     * Uploads the shown clock's background under "sharedclocks/" and writes a "shared" record with
     * a four-character code. It then offers a share sheet whose text carries that code. Style and
     * size are final locals here, so this flow does not touch the gallery fields.
     */
    private void shareAweClock() {
        if (!CodeResource.checkInternet(this)) {
            Toast.makeText(this, getString(R.string.no_net), Toast.LENGTH_SHORT).show();
        } else if (clocks.size() == 0)
            Toast.makeText(this, getString(R.string.clocknotfound), Toast.LENGTH_SHORT).show();
        else {
            StorageReference mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl("gs://avesomeclock.appspot.com");

            int imageId = clocks.get(current_clock).getImageId();
            final String hand_type = clocks.get(current_clock).getHandStyle();
            final int hand_size = clocks.get(current_clock).getHandSize();
            Uri file = getUriBGFile(imageId);

            String new_file_name = CodeResource.getRandomName() + ".png";
            final StorageReference imageRef = mStorageRef.child("sharedclocks/" + new_file_name);

            UploadTask uploadTask = imageRef.putFile(file);

            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    // The spinner appears only once the upload reports progress and is hidden
                    // after the record is written.
                    progressDialog.show();
                }
            });

            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    uploadFailed(progressDialog);
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
                    String key = mDatabase.child("shared").push().getKey();
                    // Friends type this code into `getAweClock` to fetch the clock.
                    String key4 = key.substring(key.length() - 4, key.length()).toUpperCase();
                    Uri downloadUrl = taskSnapshot.getDownloadUrl();

                    String url = downloadUrl.toString();

                    // Shared records keep only the main image URL; the thumbnail URL is empty.
                    ShareData shareData = new ShareData(true, url, "", hand_type, String.valueOf(hand_size), key4, 0);

                    Map<String, Object> postValues = shareData.toMap();
                    mDatabase.child("shared").child(key).setValue(postValues);

                    progressDialog.hide();

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // The share text embeds the four-character code between the two translated
                    // strings.
                    String share_text = getString(R.string.share_text) + "\nCode for Clock:  " + key4 + "  \n" + getString(R.string.share_text2);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, share_text);
                    shareIntent.setType("text/*");
                    startActivity(Intent.createChooser(shareIntent, "Share Your AweClock"));
                }
            });
        }
    }

    // Dialog for enter code
    private void getAweClock() {
        // Asks for a friend's code and looks for a "shared" record whose key4 equals it. Codes are
        // stored in upper case and matching is exact. A wrong-length code or a code with no match
        // reopens the dialog, until the user cancels.
        if (CodeResource.checkInternet(this)) {

            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setTitle(getString(R.string.write_code_from_friends));

            final EditText editText = new EditText(this);
            builder2.setView(editText);

            builder2.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String code = editText.getText().toString();

                    // Only four-character input is queried, which is the length of every code this
                    // screen creates.
                    if (code.length() == 4) {

                        final DatabaseReference mDb = FirebaseDatabase.getInstance().getReference();
                        Query queryCode = mDb.child("shared").orderByChild("key4").equalTo(code);
                        queryCode.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                boolean datacontrol = false;

                                // only the first matching clock is taken
                                Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                                // Four-character codes can repeat across records, and only the
                                // first match is used.
                                if (iterator.hasNext()) {
                                    DataSnapshot postSnapshot = iterator.next();

                                    datacontrol = true;

                                    String url = postSnapshot.child("url").getValue().toString();
                                    String hand_type = postSnapshot.child("hand_type").getValue().toString();
                                    int hand_size = Integer.valueOf(postSnapshot.child("hand_size").getValue().toString());
                                    // The stored count is read here and written back plus one.
                                    int download_count = Integer.valueOf(postSnapshot.child("download_count").getValue().toString());

                                    mDb.child("shared").child(postSnapshot.getKey()).child("download_count").setValue(download_count + 1);
                                    try {
                                        // Built only for its effect, with the fetched URL, style
                                        // and size; an IOException is printed and the dialog is
                                        // not shown again.
                                        SaveSharedClock saveSharedClock = new SaveSharedClock(true, MainActivity.this, url, hand_type, hand_size);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // No matching record: tell the user and open the code dialog
                                // again.
                                if (!datacontrol) {
                                    Toast.makeText(MainActivity.this, getString(R.string.code_not_found), Toast.LENGTH_LONG).show();
                                    getAweClock();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // A failed query only shows a toast; the dialog is not reopened.
                                Toast.makeText(MainActivity.this, getString(R.string.try_again), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.incorrect_code), Toast.LENGTH_SHORT).show();
                        getAweClock();
                    }
                }
            });
            builder2.setNegativeButton("Cancel", null);
            builder2.show();
        } else Toast.makeText(this, getString(R.string.no_net), Toast.LENGTH_SHORT).show();
    }

    // Get authorization to firebase
    private void getAuth() {
        // Sign-in starts here, and nothing in this class waits for it to finish.
        mAuth = FirebaseAuth.getInstance();
        mAuth.signInAnonymously();
    }

    /**
     * Takes a View so it can serve as a click handler. It opens the gallery only when
     * `checkInternet` reports a connection.
     */
    public void showGallery(View v) {
        if (showcaseView.isShowing()) showcaseView.hide();

        if (!CodeResource.checkInternet(MainActivity.this))
            Toast.makeText(this, getString(R.string.no_net), Toast.LENGTH_SHORT).show();
        else startActivity(new Intent(MainActivity.this, Gallery.class));
    }

    /**
     * Points at the share button and lists its three actions. singleShot id 1 keeps the overlay
     * from showing again after it has been seen.
     */
    private void showShowCaseShare() {

        String title_text = getString(R.string.share_aweclock);
        String content_text = "\n\n∙ " + getString(R.string.upload_aweclock_gallery) + "\n\n∙ " + getString(R.string.share_with_friends) + "\n\n∙ " + getString(R.string.get_aweclock_from_friends);

        showcaseView = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(R.id.main_ibtn_clkshare, this))
                .setContentTitle(title_text)
                .setContentText(content_text)
                .hideOnTouchOutside()
                .setStyle(R.style.ShowcaseThemeShare)
                .singleShot(1)
                .build();

        showcaseView.setDetailTextAlignment(Layout.Alignment.ALIGN_CENTER);
        showcaseView.setTitleTextAlignment(Layout.Alignment.ALIGN_CENTER);

    }

    /**
     * The first-run hint on the add button, shown without its button; singleShot id 2.
     */
    private void showShowCaseAdd() {

        showcaseView = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(R.id.btn_main_clock_add, this))
                .hideOnTouchOutside()
                .setStyle(R.style.ShowcaseThemeAdd)
                .singleShot(2)
                .build();

        showcaseView.hideButton();

        showcaseView.setDetailTextAlignment(Layout.Alignment.ALIGN_CENTER);
        showcaseView.setTitleTextAlignment(Layout.Alignment.ALIGN_CENTER);

    }

    /**
     * Points at the settings button when the user has 4 clocks; singleShot id 3.
     */
    private void showShowCaseFeedback() {
        showcaseView = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(R.id.main_ibtn_settings, this))
                .hideOnTouchOutside()
                .setStyle(R.style.ShowcaseThemeAdd)
                .singleShot(3)
                .build();

        showcaseView.setDetailTextAlignment(Layout.Alignment.ALIGN_CENTER);
        showcaseView.setTitleTextAlignment(Layout.Alignment.ALIGN_CENTER);
    }


    /**
     * Has no target view and shows only the widget hint text; singleShot id 4.
     */
    private void showShowCaseAddWidget() {
        String content_text = "\n" + getString(R.string.message_widgetmenu);

        showcaseView = new ShowcaseView.Builder(this)
                .hideOnTouchOutside()
                .setStyle(R.style.ShowcaseThemeAddWidget)
                .singleShot(4)
                .setContentText(content_text)
                .build();

        showcaseView.setDetailTextAlignment(Layout.Alignment.ALIGN_CENTER);
        showcaseView.setTitleTextAlignment(Layout.Alignment.ALIGN_CENTER);
    }


    /**
     * Points at the gallery button when the user has 6 clocks; singleShot id 6.
     */
    private void showShowCaseGallery() {
        showcaseView = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(R.id.main_btn_gallery, this))
                .hideOnTouchOutside()
                .setStyle(R.style.ShowcaseThemeShare)
                .singleShot(6)
                .build();

        showcaseView.setDetailTextAlignment(Layout.Alignment.ALIGN_CENTER);
        showcaseView.setTitleTextAlignment(Layout.Alignment.ALIGN_CENTER);
    }


}
