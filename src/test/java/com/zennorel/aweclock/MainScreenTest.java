/*
 * Tests MainActivity's clock browser, the checkbox that chooses the widget clock, the delete
 * confirm and the home-screen widget. Clocks are stored as single-colour dials, so the clock on
 * show is known from one pixel's colour. WidgetHost routes updates addressed to the provider to
 * the widgets made by ShadowAppWidgetManager, so redraws started from the main screen can be read
 * back with getViewFor.
 */
package com.zennorel.aweclock;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.zennorel.aweclock.activities.MainActivity;
import com.zennorel.aweclock.widgets.WidgetClock;

import android.content.ComponentName;
import android.widget.RemoteViews;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = MainScreenTest.WidgetHost.class)
public class MainScreenTest extends AppTestBase {

    /** A home screen that also takes updates addressed to the provider, as a phone's does. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Looks up the provider's widget ids and hands over to the per-id overload, which
            // records the views.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** What the main screen's clock shows. */
    private static Bitmap drawn(MainActivity main) {
        View clock = main.findViewById(R.id.main_clock);
        // The clock must already be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(clock.getWidth(), clock.getHeight(), Bitmap.Config.ARGB_8888);
        clock.draw(new Canvas(b));
        return b;
    }

    /** The colour the main screen's clock shows in its corner, where the dial square is. */
    private static int shownColor(MainActivity main) {
        // (3, 3) lies on the dial square but outside the round face. Without a dial that corner
        // stays transparent, as the widget test shows.
        return drawn(main).getPixel(3, 3);
    }

    @Test
    public void browsesStoredClocksNewestFirstWithoutWrapping() throws Exception {
        MainActivity empty = startMain();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.main_clock_info).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.main_clock).getVisibility());

        storeClock(1, Color.RED, "1", 1);
        storeClock(2, Color.GREEN, "2", 2);
        storeClock(3, Color.BLUE, "3", 3);
        MainActivity main = startMain();
        assertEquals(View.GONE, main.findViewById(R.id.main_clock_info).getVisibility());
        // Newest first: clock 3 (blue) is at index 0.
        assertEquals(Color.BLUE, shownColor(main));
        click(main, R.id.main_ibtn_clkprev);
        // prev at index 0 stays at 0 and does not wrap to the end.
        assertEquals(0, main.getCurruntClock());
        click(main, R.id.main_ibtn_clknext);
        click(main, R.id.main_ibtn_clknext);
        assertEquals(Color.RED, shownColor(main));
        click(main, R.id.main_ibtn_clknext);
        // A third next at the last index (2) stays there.
        assertEquals(2, main.getCurruntClock());
        click(main, R.id.main_ibtn_clkprev);
        assertEquals(Color.GREEN, shownColor(main));
    }

    @Test
    public void checkBoxChoosesTheWidgetClockAndRedrawsTheWidget() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(WidgetClock.class, R.layout.widget_clock);
        storeClock(1, Color.RED, "2", 3);
        storeClock(2, Color.GREEN, "1", 1);
        MainActivity main = startMain();
        // With no earlier choice in dataselect, the first clock shown is checked as the chosen
        // one.
        assertTrue(main.c_select.isChecked());

        click(main, R.id.main_ibtn_clknext);
        assertFalse(main.c_select.isChecked());
        // Checking index 1, clock 1 (red, style "2", size 3), writes its index, id, style and size
        // to dataselect and redraws the widget.
        click(main, R.id.main_c_select);
        SharedPreferences sp = app.getSharedPreferences("dataselect", Context.MODE_PRIVATE);
        assertEquals(1, sp.getInt("current", -1));
        assertEquals(1, sp.getInt("image_id", -1));
        assertEquals("2", sp.getString("hand_style", null));
        assertEquals(3, sp.getInt("hand_size", -1));
        ImageView shown = widgets.getViewFor(widgetId).findViewById(R.id.widget_clock_iv_1);
        // The widget now shows clock 1's red dial.
        assertEquals(Color.RED, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(3, 3));

        // Unchecking the chosen clock keeps it chosen.
        click(main, R.id.main_c_select);
        assertTrue(main.c_select.isChecked());
        assertEquals(1, sp.getInt("current", -1));
    }

    /** Presses the delete button, then the given button of its confirm dialog. */
    private static void delete(MainActivity main, int button) {
        click(main, R.id.btn_main_clock_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void deletesAClockOnlyAfterTheConfirm() throws Exception {
        storeClock(1, Color.RED, "1", 1);
        storeClock(2, Color.GREEN, "1", 1);
        MainActivity main = startMain();

        delete(main, DialogInterface.BUTTON_NEGATIVE);
        // Cancelling leaves newest clock 2 (green) on show.
        assertEquals(Color.GREEN, shownColor(main));

        delete(main, DialogInterface.BUTTON_POSITIVE);
        // After deleting green clock 2, red clock 1 moves up to be shown.
        assertEquals(Color.RED, shownColor(main));

        delete(main, DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_clock_info).getVisibility());
        // Deleting the last clock also clears the choice from dataselect.
        assertFalse(app.getSharedPreferences("dataselect", Context.MODE_PRIVATE).contains("image_id"));
    }

    @Test
    public void deletingAClockBeforeTheChosenOneKeepsTheChoice() throws Exception {
        storeClock(1, Color.RED, "1", 1);
        storeClock(2, Color.GREEN, "1", 1);
        storeClock(3, Color.BLUE, "1", 1);
        MainActivity main = startMain();
        click(main, R.id.main_ibtn_clknext);
        click(main, R.id.main_ibtn_clknext);
        // Chooses index 2 (red, id 1), goes back to index 0 and deletes blue clock 3 there.
        click(main, R.id.main_c_select);
        click(main, R.id.main_ibtn_clkprev);
        click(main, R.id.main_ibtn_clkprev);
        delete(main, DialogInterface.BUTTON_POSITIVE);

        click(main, R.id.main_ibtn_clknext);
        // Red clock 1 is now at index 1 and still checked, with image_id 1 kept, so the choice
        // follows the clock and not its old index.
        assertEquals(Color.RED, shownColor(main));
        assertTrue(main.c_select.isChecked());
        assertEquals(1, app.getSharedPreferences("dataselect", Context.MODE_PRIVATE).getInt("image_id", -1));
    }

    @Test
    public void widgetShowsTheSelectedClockAndOpensTheApp() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Made before any clock is stored, so onUpdate draws with the default style, size and 500
        // px side.
        int plain = widgets.createWidget(WidgetClock.class, R.layout.widget_clock);
        Bitmap defaults = ((BitmapDrawable) ((ImageView) widgets.getViewFor(plain)
                .findViewById(R.id.widget_clock_iv_1)).getDrawable()).getBitmap();
        assertEquals(500, defaults.getWidth());
        // A plain white disc: of four points around the centre, the hands cover three at most.
        int white = 0;
        for (int[] p : new int[][]{{150, 150}, {350, 150}, {150, 350}, {350, 350}})
            if (defaults.getPixel(p[0], p[1]) == Color.WHITE) white++;
        assertTrue(white > 0);
        // A transparent corner shows that nothing is painted outside the face when there is no
        // dial.
        assertEquals(0, Color.alpha(defaults.getPixel(3, 3)));

        storeClock(1, Color.BLUE, "1", 1);
        // Starting the main screen with one clock makes that clock the choice, so a widget added
        // afterwards shows blue.
        startMain();
        int selected = widgets.createWidget(WidgetClock.class, R.layout.widget_clock);
        ImageView shown = widgets.getViewFor(selected).findViewById(R.id.widget_clock_iv_1);
        assertEquals(Color.BLUE, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(3, 3));

        shown.performClick();
        idle();
        // Tapping the widget image fires its PendingIntent, which starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Pixels of the hands' dark colour in the main screen's clock. */
    private static int handPixels(MainActivity main) {
        Bitmap b = drawn(main);
        int dark = 0;
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if (Color.red(b.getPixel(x, y)) < 100 && Color.blue(b.getPixel(x, y)) < 100) dark++;
        return dark;
    }

    @Test
    public void handStyleAndSizeChangeTheDrawnHands() throws Exception {
        // White dials leave only the hands and any marks as dark pixels.
        storeClock(1, Color.WHITE, "1", 1);
        storeClock(2, Color.WHITE, "2", 1);
        storeClock(3, Color.WHITE, "3", 1);
        storeClock(4, Color.WHITE, "1", 3);
        MainActivity main = startMain();
        // Newest first: size 3, style "3", style "2", then the plain style "1" of size 1.
        int[] counts = new int[4];
        for (int i = 0; i < 4; i++) {
            counts[i] = handPixels(main);
            click(main, R.id.main_ibtn_clknext);
        }
        int plain = counts[3];
        // Clock 4 (size 3) and style "3" must each have over 1.3 times the dark pixels of plain
        // style "1" at size 1.
        assertTrue(counts[0] > plain * 1.3);
        assertTrue(counts[1] > plain * 1.3);
        // Style "2" must show over 1.3 times the dark pixels of style "3".
        assertTrue(counts[2] > counts[1] * 1.3);
    }
}
