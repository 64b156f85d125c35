/*
 * Defines and opens the local SQLite database that holds one row per saved clock: a generated id,
 * the dial number, a hand style text and a hand size. The framework calls onCreate when the
 * database file is first opened, and calls onUpgrade when DB_VERSION is higher than the version
 * stored in the file.
 */
package com.zennorel.aweclock.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {

    public static final String TABLE_clock = "tclock";
    public static final String F_ID = "id";
    public static final String F_dial = "dial";
    public static final String F_hand_style = "hand_style";
    public static final String F_hand_size = "hand_size";
    private static final String DB_NAME = "db_clock.db";
    private static final int DB_VERSION = 1;

    public static final String[] TABLE_clock_F = {
            F_ID, F_dial, F_hand_style, F_hand_size
    };

    private static final String CREATE_TABLE_EXEC = " CREATE TABLE " + TABLE_clock + "(" +
            F_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            F_dial + " INTEGER NOT NULL, " +
            F_hand_style + " TEXT NOT NULL, " +
            F_hand_size + " INTEGER NOT NULL" +
            " );";

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_EXEC);
        Log.i("MSJ", "veritabani olusturuldu.");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping the table removes every saved clock row on an upgrade, and onCreate then builds
        // it again empty.
        db.execSQL("DROP TABLE IF EXISTS  " + TABLE_clock);

        onCreate(db);
    }
}
