/*
 * Draws the chosen clock into every widget of this provider. onUpdate reads the hand style, hand
 * size and dial image id from the "dataselect" preferences and loads the dial PNG from the private
 * "clocks" directory. It then paints an AnalogClockEdit at the current time onto a square bitmap
 * and pushes that bitmap to all given ids, with a tap that opens MainActivity. onEnabled only logs
 * an analytics event.
 */
package com.zennorel.aweclock.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.widget.RemoteViews;

import com.zennorel.aweclock.R;
import com.zennorel.aweclock.activities.MainActivity;
import com.zennorel.aweclock.firebase.MyFirebaseAnalytics;

import java.io.File;

/**
 * Home-screen widget. It shows the clock selected on the main screen, kept in the "dataselect"
 * preferences, and opens the app when tapped. MainActivity.updateWidget redraws it whenever the
 * selection changes.
 */
public class WidgetClock extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        // The platform calls onEnabled when the first widget of this provider is placed, so
        // add_widget is logged then and not for each later widget.
        new MyFirebaseAnalytics(context).addWidget();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences sp = context.getSharedPreferences("dataselect", Context.MODE_PRIVATE);
        // With no selection these are the defaults MainActivity.updateWidget uses.
        String hand_style = sp.getString("hand_style", "1");
        int hand_size = sp.getInt("hand_size", 1);
        Bitmap bg_image = null;
        // Without an "image_id" key no file is read and bg_image stays null.
        if (sp.contains("image_id")) {
            File directory = new ContextWrapper(context).getDir("clocks", Context.MODE_PRIVATE);
            File f = new File(directory, "clockbg-" + sp.getInt("image_id", 0) + ".png");
            // decodeFile returns null for a missing or unreadable file, which leads to the 500 px
            // default below.
            bg_image = BitmapFactory.decodeFile(f.getPath());
        }
        // The dial's width sets both sides of the square, so a 500 px dial gives a 500 x 500
        // bitmap. The height of a file that isn't square is ignored.
        int size = bg_image != null ? bg_image.getWidth() : 500;

        AnalogClockEdit ace = new AnalogClockEdit(context);
        ace.setWidthHeightC(size, size);
        ace.setHandStyle(hand_style);
        ace.setHandSize(hand_size);
        ace.setBackgroundBitmap(bg_image);
        // The hands are fixed at the moment of this update, and the bitmap holds only that moment.
        ace.setTime();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        ace.draw(new Canvas(bitmap));

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_clock);
        views.setImageViewBitmap(R.id.widget_clock_iv_1, bitmap);
        Intent intent = new Intent(context, MainActivity.class);
        views.setOnClickPendingIntent(R.id.widget_clock_iv_1, PendingIntent.getActivity(context, 0, intent, 0));
        // Every id in appWidgetIds gets the same views and bitmap.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
