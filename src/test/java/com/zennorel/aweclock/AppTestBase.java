package com.zennorel.aweclock;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zennorel.aweclock.activities.MainActivity;
import com.zennorel.aweclock.database.DbHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the app, a storage folder of its own, stored clocks, the main screen
 * and reads of the database stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Rule
    public TemporaryFolder storageDir = new TemporaryFolder();

    protected Application app;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        System.setProperty("firebase.storage.dir", storageDir.getRoot().getPath());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Stores a clock as the editor does: a one-colour dial file clockbg-id.png and a tclock row.
     */
    protected void storeClock(int id, int color, String handStyle, int handSize) throws Exception {
        writeImage(dialFile(id), color, 500);
        SQLiteDatabase db = new DbHelper(app).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("dial", id);
        values.put("hand_style", handStyle);
        values.put("hand_size", handSize);
        db.insert("tclock", null, values);
        db.close();
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putInt("image_id", id).commit();
    }

    /** The dial file of the clock with this image id. */
    protected File dialFile(int id) {
        return new File(app.getDir("clocks", Context.MODE_PRIVATE), "clockbg-" + id + ".png");
    }

    /** Writes a one-colour square PNG of the given side. */
    protected static void writeImage(File f, int color, int size) throws Exception {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Starts the activity that the given one asked for, with the Intent it gave. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        T started = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return started;
    }

    /** A single-value read of the database stand-in at path. */
    protected static DataSnapshot read(String path) {
        final DataSnapshot[] result = new DataSnapshot[1];
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child(path);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                result[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return result[0];
    }
}
