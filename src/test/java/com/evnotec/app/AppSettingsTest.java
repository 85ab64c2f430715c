/*
 * Runs the settings jobs through the live app. The drawer's Settings entry opens a list whose rows
 * lead to the language, unit and about screens, and each test taps rows there and then reads what
 * the skateboard tab or the bottom bar shows. The row helper scrolls to an adapter position before
 * fetching its holder, while openSetting clicks an already laid-out child by index. The
 * developer-mode steps recreate the activity, so the activity field is re-read from the controller
 * after each one.
 */
package com.evnotec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnotec.bean.Datas;
import com.evnotec.host.BoardStandIn;
import com.evnotec.library.help.Common;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;

import java.util.Locale;

/** J12 settings menu, J13 language, J14 units, J15 developer mode on from About, J34 off again. */
public class AppSettingsTest extends AppTestBase {

    /**
     * Scrolling first makes the recycler bind a holder for that position, and the idle lets layout
     * run; without both, findViewHolderForAdapterPosition gives null for an off-screen row and the
     * itemView access throws.
     */
    private View row(int position) {
        RecyclerView rows = shown().getView().findViewById(R.id.data_with_recycler_view);
        rows.scrollToPosition(position);
        idle(100);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Drawer "Settings", then the settings row at this index (0 language, 1 unit, 2 about). */
    private void openSetting(int index, Class<?> screen) {
        click(R.id.tv_settings);
        idle(200);
        assertEquals(SettingsFragment.class, shown().getClass());
        ((RecyclerView) shown().getView().findViewById(R.id.data_with_recycler_view)).getChildAt(index).performClick();
        // The wait lets the screen change finish before its class is compared.
        idle(500);
        assertEquals(screen, shown().getClass());
    }

    /**
     * Item 2 of the bottom menu is the entry checked below: it reads Skateboard in English and 滑板
     * after the Chinese switch.
     */
    private String tabTitle() {
        return ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu().getItem(2).getTitle().toString();
    }

    @Test
    public void languageSwitchesToChineseAndBack() {
        // Kept so the finally block puts the JVM-wide default back even if an assertion fails, and
        // a changed locale does not carry into later tests.
        Locale before = Locale.getDefault();
        try {
            openSetting(0, LanguageFragment.class);
            row(0).performClick();      // 简体中文
            idle(500);
            assertTrue(shown() instanceof SkateboardFragment);
            assertEquals("滑板", tabTitle());

            openSetting(0, LanguageFragment.class);
            // The second language row is the one that brings back the English title.
            row(1).performClick();
            idle(500);
            assertEquals("Skateboard", tabTitle());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void milesShowOnTheOdometerRow() {
        BoardStandIn.start("Board Units");
        BoardConnectTest.connectFromSkateboardTab(this, "Board Units");
        // The app reads the odometer in 0.1 km: 123 shows as 12.3.
        assertEquals("12.3km", ((TextView) row(1).findViewById(R.id.value_tm)).getText().toString());
        openSetting(1, UnitSettingFragment.class);
        row(1).performClick();      // miles
        idle(500);
        assertTrue(shown() instanceof SkateboardFragment);
        // The expected text goes through the same formatting: 12.3 times 0.6214 is 7.64322, which
        // prints as 7.6miles with one decimal in an English locale.
        assertEquals(String.format(Locale.getDefault(), "%.1fmiles", 12.3 * 0.6214),
                ((TextView) row(1).findViewById(R.id.value_tm)).getText().toString());
    }

    @Test
    public void developerModeOnByTheVersionTapsThenOffFromTheSkateboardList() {
        openSetting(2, AboutFragment.class);
        View version = row(1);      // header, then "Current Version"
        View name = version.findViewById(R.id.item_name), value = version.findViewById(R.id.item_value);
        // Two rounds of single, single, double, double taps, alternating the name and value cells,
        // and then one more single tap on the name make up the sequence the assertion below
        // expects to switch developer mode on.
        for (int round = 0; round < 2; round++) {
            tap(name, false);
            tap(value, false);
            tap(name, true);
            tap(value, true);
        }
        tap(name, false);
        idle(1500);                 // the activity is recreated
        // The old instance is gone after recreation, so the field is refreshed before the mode is
        // read from it.
        activity = controller.get();
        assertTrue(Common.isDeveloperMode(activity));

        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_skateboard);
        idle(500);
        View closeRow = row(Datas.getInstance().beanList.size() - 1);   // last row before the closing divider
        assertEquals(activity.getString(R.string.close_developer_mode),
                ((TextView) closeRow.findViewById(R.id.name)).getText().toString());
        closeRow.findViewById(R.id.normal_item).performClick();
        // Closing developer mode recreates the activity too, hence the long wait and a fresh
        // activity before the check.
        idle(1500);
        activity = controller.get();
        assertFalse(Common.isDeveloperMode(activity));
    }

    /** A single or double tap as the user's finger makes it, through the view's touch listener. */
    private static void tap(View v, boolean twice) {
        // Each tap is a down and an up at (5, 5), held 50 ms with 60 ms after it, and both events
        // share one down time as in a real gesture. The trailing 400 ms of looper time separates
        // one call's taps from the next call's.
        for (int i = 0; i < (twice ? 2 : 1); i++) {
            long down = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
            idle(50);
            v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
            idle(60);
        }
        idle(400);
    }
}
