/*
 * Tests jobs that span screens. They check that first-use hints show once each, that every action
 * logs its analytics event (read back from the "FirebaseAnalytics" log tag), and that each online
 * action only shows the no-network toast when there is no connection. Hints are found by walking
 * the window's view tree. Each check closes the hint it finds, so the next start of a screen shows
 * only hints not yet seen. State is built with storeClock and startMain from the base class, and
 * every startMain creates a new MainActivity.
 */
package com.zennorel.aweclock;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.zennorel.aweclock.activities.MainActivity;
import com.zennorel.aweclock.activities.NewAndEditClock;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.widget.EditText;

import com.zennorel.aweclock.activities.Settings;
import com.zennorel.aweclock.widgets.WidgetClock;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs that run across the screens: first-use hints, usage events and no connection.
 */
public class AppWideTest extends AppTestBase {

    /**
     * Walking from the decor view finds hints that were added anywhere in the window, not just
     * inside the content layout.
     */
    private static List<ShowcaseView> shownHints(Activity activity) {
        List<ShowcaseView> shown = new ArrayList<>();
        addShown((ViewGroup) activity.getWindow().getDecorView(), shown);
        return shown;
    }

    /**
     * Recursive depth-first walk. A hint that is showing is added and not searched further, and a
     * hint already hidden is not counted.
     */
    private static void addShown(ViewGroup group, List<ShowcaseView> shown) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ShowcaseView && ((ShowcaseView) child).isShowing()) shown.add((ShowcaseView) child);
            else if (child instanceof ViewGroup) addShown((ViewGroup) child, shown);
        }
    }

    /**
     * Asserts that one hint shows, over the view with targetId (or over none for 0), and closes
     * it as a touch outside would.
     */
    private static void assertOneHintOver(Activity activity, int targetId) {
        List<ShowcaseView> shown = shownHints(activity);
        assertEquals(1, shown.size());
        ShowcaseView hint = shown.get(0);
        // A targetId of 0 stands for a hint with no showcased view, such as the one that appears
        // at one stored clock.
        if (targetId == 0) {
            assertFalse(hint.hasShowcaseView());
        } else {
            View target = activity.findViewById(targetId);
            int[] at = new int[2];
            target.getLocationInWindow(at);
            // Only the x position is compared: the showcase centre must equal the target's
            // horizontal middle in window coordinates. For example, a 100 px wide button at x 40
            // must give 90, with integer division for odd widths.
            assertEquals(at[0] + target.getWidth() / 2, hint.getShowcaseX());
        }
        // idle lets the work queued by hide run, so a later search doesn't still see this hint as
        // showing.
        hint.hide();
        idle();
    }

    @Test
    public void mainScreenHintsShowOnceEachAtTheirClockCount() throws Exception {
        // With no clocks, the first start shows the add-button hint and the second start shows
        // nothing, so each hint is remembered once shown.
        assertOneHintOver(startMain(), R.id.btn_main_clock_add);
        assertTrue(shownHints(startMain()).isEmpty());

        // Each pair is {stored clock count, hint target}: a hint without a target at 1 clock, then
        // share at 2, settings at 4 and gallery at 6.
        int[][] hints = {{1, 0}, {2, R.id.main_ibtn_clkshare}, {4, R.id.main_ibtn_settings}, {6, R.id.main_btn_gallery}};
        int stored = 0;
        for (int[] hint : hints) {
            while (stored < hint[0]) storeClock(++stored, Color.GRAY, "1", 1);
            assertOneHintOver(startMain(), hint[1]);
        }
        // A start with all 6 clocks shows nothing, because each threshold's hint has already been
        // shown.
        assertTrue(shownHints(startMain()).isEmpty());
    }

    @Test
    public void editorAndBackgroundPanelHintsShowOnce() {
        MainActivity main = startMain();
        main.findViewById(R.id.btn_main_clock_add).performClick();
        NewAndEditClock editor = startNext(main, NewAndEditClock.class);
        List<ShowcaseView> shown = shownHints(editor);
        assertEquals(1, shown.size());

        editor.findViewById(R.id.n_ibtn_bg).performClick();
        idle();
        // Opening the background panel closes the editor's first hint and shows the one over the
        // library button.
        assertFalse(shown.get(0).isShowing());
        assertOneHintOver(editor, R.id.frag_kat_ibtn_library);

        main.findViewById(R.id.btn_main_clock_add).performClick();
        NewAndEditClock again = startNext(main, NewAndEditClock.class);
        again.findViewById(R.id.n_ibtn_bg).performClick();
        idle();
        // A second editor with its background panel open shows no hint, since both editor hints
        // were recorded on the first pass.
        assertTrue(shownHints(again).isEmpty());
    }

    @Test
    public void actionsLogTheirUsageEvents() throws Exception {
        storeClock(1, Color.GRAY, "2", 2);
        MainActivity main = startMain();
        main.findViewById(R.id.btn_main_clock_delete).performClick();
        // Confirming the delete logs delete_clock, and the count drops to 0 as the list below
        // shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        main.findViewById(R.id.btn_main_clock_add).performClick();
        // The new clock is saved untouched, so save_clock carries the editor's defaults (hand type
        // 1, size 1) and not the stored clock's "2" and 2.
        startNext(main, NewAndEditClock.class).findViewById(R.id.n_ibtn_clock_save).performClick();
        // Creating the first widget runs WidgetClock.onEnabled, which logs add_widget.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetClock.class, R.layout.widget_clock);
        main.findViewById(R.id.main_ibtn_settings).performClick();
        Settings settings = startNext(main, Settings.class);
        ((EditText) settings.findViewById(R.id.settings_et_text)).setText("Nice");
        settings.findViewById(R.id._settings_btn_send).performClick();

        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) events.add(item.msg);
        // The whole list is compared, so each action must log exactly these lines in this order.
        // The first line is logged when the main screen starts with one stored clock.
        assertEquals(Arrays.asList("user_property clock_count=1", "event delete_clock {}", "user_property clock_count=0",
                "event add_clock {}",
                "event save_clock {clock_background_type=c, clock_border_color=#000000, clock_border_size=10, "
                        + "clock_border_type=0, clock_hand_size=1, clock_hand_type=1, clock_number_color=#000000, "
                        + "clock_number_distance=50, clock_number_size=40, clock_number_type=1}",
                "event add_widget {}", "event send_feedback {feedback_mail_address=, feedback_message=Nice}"), events);
    }

    @Test
    public void withoutConnectionOnlineActionsOnlyShowTheNoNetworkMessage() throws Exception {
        storeClock(1, Color.GRAY, "1", 1);
        MainActivity main = startMain();
        // The connection drops only after the main screen has started, so each action must check
        // it when pressed.
        goOffline();
        String noNet = app.getString(R.string.no_net);
        int toasts = 0;
        // Each of the three share-menu items must show the toast and open nothing new: the menu
        // stays the latest dialog.
        for (int item = 0; item < 3; item++) {
            main.findViewById(R.id.main_ibtn_clkshare).performClick();
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(menu).clickOnItem(item);
            idle();
            // The toast count rises by exactly one per action, so no action shows a second toast.
            assertEquals(++toasts, ShadowToast.shownToastCount());
            assertEquals(noNet, ShadowToast.getTextOfLatestToast());
            assertSame(menu, ShadowAlertDialog.getLatestAlertDialog());
        }
        main.findViewById(R.id.main_btn_gallery).performClick();
        assertEquals(++toasts, ShadowToast.shownToastCount());
        assertEquals(noNet, ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.main_ibtn_settings).performClick();
        Settings settings = startNext(main, Settings.class);
        ((EditText) settings.findViewById(R.id.settings_et_text)).setText("Nice");
        settings.findViewById(R.id._settings_btn_send).performClick();
        assertEquals(++toasts, ShadowToast.shownToastCount());
        assertEquals(noNet, ShadowToast.getTextOfLatestToast());
        // A failed send keeps the settings screen open, so the typed text isn't lost.
        assertFalse(settings.isFinishing());

        main.findViewById(R.id.btn_main_clock_add).performClick();
        NewAndEditClock editor = startNext(main, NewAndEditClock.class);
        editor.findViewById(R.id.n_ibtn_bg).performClick();
        idle();
        editor.findViewById(R.id.frag_kat_ibtn_library).performClick();
        assertEquals(++toasts, ShadowToast.shownToastCount());
        assertEquals(noNet, ShadowToast.getTextOfLatestToast());
        // The library's category page stays hidden after the toast.
        assertEquals(View.GONE, editor.findViewById(R.id.frag_kat_page_cat).getVisibility());

        // Nothing left the device: no screen was started from the main one, no feedback node was
        // written and the storage folder stays empty.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(read("feedback").getValue());
        assertEquals(0, storageDir.getRoot().list().length);
    }
}
