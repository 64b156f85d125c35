/*
 * Downloads a shared background image from Firebase Storage and saves it as a local clock. On
 * success the picture is written as clockbg-<id>.png, and a row goes into the DbHelper table with
 * the same id as its dial plus the hand style and size. The id comes from a counter kept in shared
 * preferences. Afterwards the host activity is refreshed or finished according to controlMain,
 * while a failed download only shows a message.
 */
package com.zennorel.aweclock.database;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.zennorel.aweclock.R;
import com.zennorel.aweclock.activities.Gallery;
import com.zennorel.aweclock.activities.MainActivity;
import com.zennorel.aweclock.utils.CodeResource;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveSharedClock {

    private Context context;
    private String hand_type;
    private int hand_size;
    private Bitmap bg_image;
    private boolean controlMain;
    private String url = "";
    private DbHelper db_help;
    private SQLiteDatabase database;

    /**
     * The context must be a MainActivity when controlMain is true and a Gallery otherwise, because
     * the success callback casts it to one of these.
     */
    public SaveSharedClock(boolean controlMain, Context context, String url, String hand_type, int hand_size) throws IOException {
        this.context = context;
        this.hand_type = hand_type;
        this.hand_size = hand_size;
        this.controlMain = controlMain;
        db_help = new DbHelper(context);

        downloadImage(url);
    }

    private void downloadImage(String photoName) throws IOException {

        // Without a connection nothing is downloaded or saved, and only a toast appears.
        if (!CodeResource.checkInternet(context)) {
            Toast.makeText(context, context.getString(R.string.no_net), Toast.LENGTH_SHORT).show();

        } else {
            final ProgressDialog mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            FirebaseStorage storage = FirebaseStorage.getInstance();

            StorageReference imageRef = storage.getReferenceFromUrl(photoName);

            final long ONE_MEGABYTE = 1024 * 1024;
            // 1024 * 1024 = 1,048,576 bytes is the largest image accepted; a bigger one fails the
            // task and reaches the failure listener.
            imageRef.getBytes(ONE_MEGABYTE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {
                    bg_image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    mProgressDialog.dismiss();
                    // The id is drawn only after a successful download, so failed downloads use up
                    // no id.
                    int id = getId(context);
                    if (saveClockBg(context, bg_image, id)) saveClockDb(id, hand_type, hand_size);
                    else Toast.makeText(context, context.getString(R.string.try_again), Toast.LENGTH_SHORT).show();
                    // This runs whether or not the save worked: MainActivity reloads its clocks,
                    // and a Gallery host is finished.
                    if (controlMain) {
                        ((MainActivity) context).getClocks();
                    } else {
                        ((Gallery) context).finish();
                    }

                }

            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    mProgressDialog.dismiss();
                    Toast.makeText(context, context.getString(R.string.try_again), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Increments and stores the "image_id" counter and returns the new value, so ids start at 1;
     * for example, a stored 4 yields 5 and stores 5. commit writes synchronously, so the new value
     * is saved before the file and the row use the id.
     */
    private int getId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        int id = sp.getInt("image_id", 0);
        id++;
        editor.putInt("image_id", id);
        editor.commit();
        return id;
    }

    /** Gives false when the file could not be written, e.g. for bytes that decode to no bitmap. */
    private boolean saveClockBg(Context context, Bitmap clock_bg, int id) {
        String file_name = "clockbg-" + id + ".png";
        ContextWrapper cw = new ContextWrapper(context);
        // getDir creates the private clocks directory when needed, and id 5 gives clockbg-5.png
        // inside it.
        File directory = cw.getDir("clocks", Context.MODE_PRIVATE);
        File mypath = new File(directory, file_name);
        try (FileOutputStream out = new FileOutputStream(mypath)) {
            clock_bg.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("HATA", "ImageSave saveClockBG ");
            return false;
        }
    }

    /**
     * Opens a fresh helper and writable database, which builds the table on first use, then
     * inserts one row. Both are closed in finally, including when an SQLiteException makes the
     * method return without a row.
     */
    private void saveClockDb(int image_id, String c_hand_style, int c_hand_size) {
        try {
            db_help = new DbHelper(context);
            database = db_help.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(DbHelper.F_dial, image_id);
            values.put(DbHelper.F_hand_style, c_hand_style);
            values.put(DbHelper.F_hand_size, c_hand_size);

            database.insert(DbHelper.TABLE_clock, null, values);
        } catch (SQLiteException e) {
            return;
        } finally {
            if (database != null) {
                database.close();
            }
            if (db_help != null) {
                db_help.close();
            }
        }
    }
}
