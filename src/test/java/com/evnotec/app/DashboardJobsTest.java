/*
 * Checks the live dashboards and the battery info screen against BoardStandIn, whose ride figures
 * the class comment gives. openDash connects a named board and selects the dash tab;
 * assertLiveValues then waits for the speed gauge to reach 12 and reads each tile's tv_value,
 * which day and night screens share by id. The same check runs before and after the day/night
 * toggle, and the stored IsDayMode preference must follow each switch. The other tests cover
 * tapping the connection status, the battery bar in Chinese, and a controller the dashboard
 * refuses.
 */
package com.evnotec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.evnotec.host.BoardStandIn;
import com.evnotec.library.utils.PreferenceCache;
import com.evnotec.widget.RoundIndicatorView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** J19 live dashboards (day, night), J20 battery info; the board stand-in rides at 12 km/h, 38.5 V, 2 A, trip 1.5 km. */
public class DashboardJobsTest extends AppTestBase {
    private void openDash(String board) {
        connectBoard(board);
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_dash);
        idle(500);
    }

    /**
     * Each dashboard tile is an included layout; the tile id finds the tile and tv_value inside it
     * holds the formatted reading.
     */
    private String value(int id) {
        return ((TextView) shown().getView().findViewById(id).findViewById(R.id.tv_value)).getText().toString();
    }

    private void assertLiveValues() {
        RoundIndicatorView speed = shown().getView().findViewById(R.id.RiSpeed);
        // The gauge's value is the first reading to settle, so the text tiles are read only after
        // it does.
        waitFor("speed 12", 10000, () -> speed.getCurrentValue() == 12f);
        assertEquals("38.5V", value(R.id.tv_voltage));
        assertEquals("7.7%", value(R.id.tv_power_output));
        assertEquals("1.5km", value(R.id.tv_trip));
        assertEquals("25.0°C", value(R.id.tv_esc_temp));     // ADC 3337 (ESC) and 1984 (motor) on their NTC tables
        assertEquals("25.0°C", value(R.id.tv_motor_temp));
        assertNotNull(withText(shown().getView().findViewById(R.id.PbCharge), "64%"));   // the board's charge
        // Shown with one decimal: 0.64 × 26 = 16.64, which displays as 16.6km.
        assertEquals("16.6km", value(R.id.tv_remain_mileage));                          // 64 % of 26 km
    }

    @Test
    public void dayAndNightDashboardsShowTheRideAndSwitch() {
        BoardStandIn.start("Board Ride").setCharge(64);
        openDash("Board Ride");
        assertTrue(shown() instanceof DashboardDayFragment);
        assertLiveValues();
        click(R.id.top_day_night);
        assertTrue(shown() instanceof DashboardNightFragment);
        // The default is true, so this passes only if the toggle actually wrote false.
        assertFalse(PreferenceCache.getBoolean(app, "IsDayMode", true));
        assertLiveValues();
        // the bottom bar's unselected tabs read on the night screen's dark bar
        BottomNavigationView bar = activity.findViewById(R.id.navigation);
        TextView news = withText(bar, activity.getString(R.string.menu_news));
        // 4.5:1 is the WCAG AA contrast for normal text, measured against the night bar's #161616.
        assertTrue(ColorUtils.calculateContrast(news.getCurrentTextColor(), Color.parseColor("#161616")) >= 4.5);
        // The empty state set picks the tint of an unselected icon.
        int icon = bar.getItemIconTintList().getColorForState(new int[0], Color.TRANSPARENT);
        assertTrue(ColorUtils.calculateContrast(icon, Color.parseColor("#161616")) >= 4.5);
        click(R.id.top_day_night);
        assertTrue(shown() instanceof DashboardDayFragment);
        // The default is now false, so only a stored true passes.
        assertTrue(PreferenceCache.getBoolean(app, "IsDayMode", false));
    }

    @Test
    public void tappingTheStatusDisconnectsToTheSearchScreen() {
        openDash("Evnotec Board");
        // The status control disconnects, and the app returns to device search.
        click(R.id.top_connect_status);
        waitFor("search screen", 10000, () -> shown() instanceof SearchFragment);
    }

    @Test
    @Config(qualifiers = "zh-w360dp-h640dp-xhdpi")
    public void batteryBarOpensBatteryInfo() {
        openDash("Evnotec Board");
        click(R.id.PbCharge);
        assertTrue(shown() instanceof BatteryInfoFragment);
        RecyclerView rows = shown().getView().findViewById(R.id.data_with_recycler_view);
        // Placeholder values from the cached image: byte 148 (safe mode 0), 149 (level 2), 194 (standby 1).
        waitFor("filled rows", 5000, () -> withText(rows, "2%") != null);
        // Rows are found by their Chinese label, and the value is read from the same row.
        assertEquals("0mAh", valueOf(rows, "剩余电量"));
        assertEquals("不健康", valueOf(rows, "电池状态"));
        assertEquals("1.0", valueOf(rows, "已使用循环数"));
        click(R.id.top_left_tv);
        assertTrue(shown() instanceof DashboardDayFragment);
    }

    @Test
    public void anX1SkateGetsTheNotSupportedNoticeFromTheDashTab() {
        // An X1 Skate controller is refused by the dashboard: the tab shows not_support_dash and
        // the Skateboard screen stays in front.
        BoardStandIn.start("Board Skate").setController("evnotec X1 Skate");
        openDash("Board Skate");
        assertEquals(activity.getString(R.string.not_support_dash), AccountTestBase.dialogText());
        assertTrue(shown() instanceof SkateboardFragment);
    }

    /**
     * Finds the label's TextView, goes up to its row and reads that row's item_value; it throws if
     * the label isn't bound.
     */
    private static String valueOf(View rows, String name) {
        return ((TextView) ((View) withText(rows, name).getParent()).findViewById(R.id.item_value)).getText().toString();
    }
}
