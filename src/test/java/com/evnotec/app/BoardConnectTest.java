package com.evnotec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnotec.host.BoardStandIn;
import com.evnotec.library.data.BleDevice;
import com.evnotec.library.help.StaticDatas;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** J16: scan and connect from the Skateboard tab and the Dash tab; Bluetooth off, location off, timeout. */
public class BoardConnectTest extends AppTestBase {

    /** Index of the newest scanned device of this name (older tests' devices stay in the shared list). */
    static int indexOf(String name) {
        // The loop walks from the end so the most recent entry wins; -1 means the board is not
        // scanned yet, which tapRow waits out.
        List<BleDevice> found = StaticDatas.getInstance().scanDeviceList;
        for (int i = found.size() - 1; i >= 0; i--) if (name.equals(found.get(i).getName())) return i;
        return -1;
    }

    /** Taps the row of the named board in a list of scanned devices. */
    static void tapRow(RecyclerView rows, String name) {
        // Both conditions are needed: the board must be in the scan list, and the adapter must
        // already hold a row at that index, or the holder lookup below has nothing to return.
        waitFor("the board in the list", 10000, () -> indexOf(name) >= 0 && rows.getAdapter().getItemCount() > indexOf(name));
        // The recycler is measured and laid out by hand at 720 by 1280 px so that it creates view
        // holders; findViewHolderForAdapterPosition returns only laid-out holders.
        rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 720, 1280);
        rows.findViewHolderForAdapterPosition(indexOf(name)).itemView.performClick();
    }

    /** Skateboard tab: Connect, tap the board in the device list, wait for the settings list. */
    static void connectFromSkateboardTab(AppTestBase test, String name) {
        test.click(R.id.btn_connect);
        // The latest dialog is the device list that Connect just opened.
        Dialog list = ShadowDialog.getLatestDialog();
        tapRow(list.findViewById(R.id.data_with_recycler_view), name);
        // The connected header showing on the skateboard screen marks the end of connection; 30 s
        // of real time leaves room for the app's own timeouts.
        waitFor("the connected header", 30000, () -> {
            TextView header = test.shown().getView().findViewById(R.id.connect_name);
            return header != null && header.isShown();
        });
    }

    @Test
    public void connectsFromTheSkateboardTab() {
        BoardStandIn board = BoardStandIn.start("Board J16");
        connectFromSkateboardTab(this, "Board J16");
        assertTrue(app.isConnected());
        assertEquals("Board J16", ((TextView) shown().getView().findViewById(R.id.connect_name)).getText().toString());
        assertEquals("Glide X1 Pro", ((TextView) shown().getView().findViewById(R.id.connect_type)).getText().toString());
        assertEquals("Board J16", board.name());
    }

    private void searchFromTheDashTab(String name) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_dash);
        idle(500);
        assertTrue(shown() instanceof SearchFragment);
        click(R.id.btn_research);
        tapRow(shown().getView().findViewById(R.id.data_with_recycler_view), name);
    }

    @Test
    public void connectsFromTheDashTabSearchScreen() {
        BoardStandIn.start("Board Dash");
        searchFromTheDashTab("Board Dash");
        // A connection from the Dash tab ends on either the day or the night dashboard, so either
        // one passes.
        waitFor("the dashboard", 30000, () -> shown() instanceof DashboardDayFragment || shown() instanceof DashboardNightFragment);
        assertTrue(app.isConnected());
    }

    @Test
    public void aFailureAfterTheX1SkateNoticeShowsItsOwnText() {
        BoardStandIn board = BoardStandIn.start("Board Notice");
        // With this controller set, the app shows the not-supported-on-dash notice instead of a
        // dashboard.
        board.setController("evnotec X1 Skate");
        searchFromTheDashTab("Board Notice");
        String notice = activity.getString(R.string.not_support_dash);
        waitFor("the notice", 30000, () -> notice.equals(AccountTestBase.dialogText()));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // After the notice is dismissed, the board is disconnected and the test waits for Connect
        // to return, so that the second search starts from a disconnected state.
        idle(500);
        click(R.id.btn_disconnect);
        waitFor("the disconnected header", 30000, () -> shown().getView().findViewById(R.id.btn_connect) != null);

        // On the second attempt the silenced board must produce the general connect-failure text,
        // not the notice text left from the first attempt.
        board.silence(true);
        searchFromTheDashTab("Board Notice");
        String failed = activity.getString(R.string.ble_connect_fail);
        waitFor("the failure", 30000, () -> failed.equals(AccountTestBase.dialogText()));
    }

    @Test
    public void bluetoothOffIsSwitchedOnAndTheScanRuns() {
        // With the adapter reported off, pressing Connect must switch Bluetooth on itself, and
        // tapping a row named Evnotec Board shows that the scan then ran.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(R.id.btn_connect);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        tapRow(ShadowDialog.getLatestDialog().findViewById(R.id.data_with_recycler_view), "Evnotec Board");
    }

    @Test
    public void locationOffShowsItsPrompt() {
        LocationManager location = (LocationManager) app.getSystemService(LocationManager.class);
        // Only the network provider is turned off, and only the prompt's title is checked.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click(R.id.btn_connect);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.location_not_attainable), dialog.getTitleView().getText().toString());
    }

    @Test
    public void aBoardThatNeverAnswersFailsAfterTenSeconds() {
        BoardStandIn.start("Board Mute").silence(true);
        click(R.id.btn_connect);
        tapRow(ShadowDialog.getLatestDialog().findViewById(R.id.data_with_recycler_view), "Board Mute");
        // Each step is guarded in turn, a MaterialDialog, then a content view, then the failure
        // text, so an earlier dialog of another kind does not throw; the 30 s wait leaves room for
        // the app's ten-second limit.
        waitFor("the failure dialog", 30000, () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView() != null
                && activity.getString(R.string.ble_connect_fail).equals(
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));
        assertTrue(!app.isConnected());
    }
}
