/*
 * Drives the Tutorial tab of the activity from AppTestBase and checks the screen each tile opens.
 * openTile selects the tutorial item in the bottom navigation, runs the main looper, clicks a tile
 * by its child index in the tutorial list and runs the looper again, and the tests then inspect
 * shown(). The monitor test connects to a BoardStandIn with set ride values and reads the numbers
 * and title bar the monitor shows, then goes back. The other tests follow the path with no board
 * to the device list dialog, and the quick guide pager's wrap-around and indicator.
 */
package com.evnotec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evnotec.host.BoardStandIn;
import com.evnotec.widget.DeviceListDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** J21 monitor, J22 tutorial tab, J23 quick guide, reached through the Tutorial tab's tiles. */
public class TutorialJobsTest extends AppTestBase {
    /**
     * The index counts only the RecyclerView's laid-out children, and a tile that is not laid out
     * gives null. Each 500 ms idle lets the fragment switch and the list layout finish, first
     * before the click and then before the caller reads shown().
     */
    private void openTile(int tile) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_tutorial);
        idle(500);
        ((RecyclerView) shown().getView().findViewById(R.id.data_with_recycler_view)).getChildAt(tile).performClick();
        idle(500);
    }

    /**
     * Looks the id up in the fragment shown now, so it relies on the expected fragment having
     * replaced the previous one.
     */
    private String text(int id) {
        return ((TextView) shown().getView().findViewById(id)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)     // texts measured as drawn, for the title bar
    public void monitorShowsTheRideThenGoesBack() {
        BoardStandIn board = BoardStandIn.start("Evnotec Long Board");
        // Traced to the assertions below: 40000 mV reads as 40.0, 96 in 1/32 A as 3.0 (96 / 32),
        // 20 km/h as 20.0 and 2500 m of trip as 2.5. Both raw ADC counts are expected to show as
        // 25.0.
        board.setRide(40000, 96, 3337, 1984, 20, 2500);
        board.setMileage(321);
        board.setCharge(64);
        connectBoard("Evnotec Long Board");
        openTile(3);
        assertTrue(shown() instanceof MonitorFragment);
        // Ride values arrive in repeated monitor frames, so this polls for up to 10 s until the
        // speed appears, then reads the other fields at once, taking them as filled by the same
        // frame.
        waitFor("speed 20", 10000, () -> text(R.id.speed).equals("20.0"));
        assertEquals("2.5", text(R.id.trip));
        assertEquals("40.0", text(R.id.volt));
        assertEquals("3.0", text(R.id.current));
        assertEquals("321.0", text(R.id.odo));
        assertEquals("64.0", text(R.id.charge));
        assertEquals("25.0", text(R.id.esc_temperature));
        assertEquals("25.0", text(R.id.motor_temperature));
        // the centred title and the board's name beside it both stay readable
        TextView title = activity.findViewById(R.id.top_middle_tv), name = activity.findViewById(R.id.top_right_tv);
        assertEquals("Evnotec Long Board", name.getText().toString());
        int[] at = new int[2], nameAt = new int[2];
        title.getLocationInWindow(at);
        name.getLocationInWindow(nameAt);
        // Both positions are window coordinates, so the title's right edge and the name's left
        // edge are compared in one space.
        assertTrue(at[0] + title.getWidth() <= nameAt[0]);
        assertEquals(0, name.getLayout().getEllipsisCount(0));
        click(R.id.top_left_tv);
        assertTrue(shown() instanceof TutorialFragment);
    }

    @Test
    public void monitorWithoutABoardOffersTheDeviceList() {
        openTile(3);
        // connectBoard was not called, so the right-hand title holds the no_connected string and
        // tapping it opens the device list.
        assertEquals(activity.getString(R.string.no_connected), ((TextView) activity.findViewById(R.id.top_right_tv)).getText().toString());
        click(R.id.top_right_tv);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DeviceListDialog);
        // withText searches the dialog's decor view, and the wait allows up to 10 s for a scan to
        // list the board.
        waitFor("board listed", 10000, () -> withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Evnotec Board") != null);
    }

    @Test
    public void quickGuidePagesWrapAround() {
        openTile(0);
        assertTrue(shown() instanceof QuickGuideFragment);
        String[] titles = activity.getResources().getStringArray(R.array.quick_guide_menu);
        ViewPager pager = shown().getView().findViewById(R.id.view_pager);
        // One page per entry of the quick_guide_menu array.
        assertEquals(titles.length, pager.getAdapter().getCount());
        // Left on the first page wraps to the last page, index titles.length - 1. The indicator
        // entry labelled 01 then selects index 1.
        click(R.id.btn_left);
        assertEquals(titles.length - 1, pager.getCurrentItem());
        withText(shown().getView().findViewById(R.id.magic_indicator), "01").performClick();
        assertEquals(1, pager.getCurrentItem());
        click(R.id.top_left_iv);
        assertTrue(shown() instanceof TutorialFragment);
    }
}
